package iaik.xml.crypto.utils;

import java.io.File;
import java.util.StringTokenizer;

/**
 * This class represents a Uniform Resource Identifier (URI) as specified in
 * RFC 2396: Uniform Resource Identifiers (URI): Generic Syntax.<br>
 *
 */
public class URI
{

	/**
	 * Converts a <tt>String</tt> representation of this URI (as specified in
	 * the RFC 2396) to an unescaped <tt>String</tt> representation; 
	 *
	 * @return this URI as an unescaped <tt>String</tt>
	 */
	public String toUnescapedString()
	{
		return unescape(toString());
	}

	/**
	 * Converts this URI into its <tt>String</tt> representation (as specified in
	 * the RFC 2396).
	 * 
	 * @return this URI as <tt>String</tt>
	 */
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		if(scheme_ != null) sb.append(scheme_ + ":");
		if(authority_ != null) sb.append("//" + authority_);   
		if(path_ != null) sb.append(path_);
		if(query_ != null) sb.append("?" + query_);
		if(reference_ != null) sb.append("#" + reference_);
		return sb.toString();
	}

	/**
	 * Normalizes a path part of a URI.
	 * Returns the specified path unchanged if it is <code>null</code> or empty.
	 */
	private static String remove_dot_segments_c14n11(String path) {
		if (path == null || path.length() == 0) return path;
        StringBuffer input = new StringBuffer(path);
        // replace ...//... by.../...
        for (int i = 0; i < input.length(); ) {
            // Runs of slashes are collapsed first, so "a//b" and "a/b" normalize alike and the
            // segment logic below never sees an empty segment.
            if (i + 1 < input.length() &&
                input.charAt(i) == '/' && input.charAt(i + 1) == '/') {
                input.deleteCharAt(i);
            } else {
                i++;
            }
        }
        StringBuffer output = new StringBuffer(path.length());
        // if input begins with a "/" character append "/"
        if (input.charAt(0) == '/') {
            input.deleteCharAt(0);
            output.append('/');
        }
        int outputMark = 0;
        while (input.length() != 0) {
            // if input begins with a "./" prefix remove this prefix
            if (input.length() >= 2 && 
                input.charAt(0) == '.' && input.charAt(1) == '/') {
                input.delete(0, 2);
            } else
            // if input begins with a "../" prefix remove this prefix
            if (input.length() >= 3 &&
                input.charAt(0) == '.' && input.charAt(1) == '.' &&
                input.charAt(2) == '/') {
                input.delete(0, 3);
                // remove "../" if output is "/"
                if (output.length() == 1 && output.charAt(0) == '/') continue;
                output.append("../");
            } else {
            // if path begins with a "/./" prefix remove this prefix
            if (input.length() >= 2 &&
                input.charAt(0) == '/' && input.charAt(1) == '.' &&
                (input.length() < 3 || input.charAt(2) == '/') ) {
                // if input begins with a "/./" prefix remove this prefix
                input.delete(1, input.length() < 3 ? 2 : 3);
            } else
            // if input begins with a "/../" prefix remove this prefix
            if (input.length() >= 3 &&
                input.charAt(0) == '/' && input.charAt(1) == '.' &&
                input.charAt(2) == '.' &&
                (input.length() < 4 || input.charAt(3) == '/') ) {
                String removed = input.substring(1, 3);
                // if input begins with a "/../" prefix remove this prefix
                input.delete(1, input.length() < 4 ? 3 : 4);
                // remove last complete segment of output
                int i = output.length();
                // Only pops a segment when output is non-empty and does not end in a "../"
                // segment. If it does end in "../", the ".." is appended instead, giving "../..".
                if (i != 0 && 
                    (i < 3 ||
                     i >= 4 && output.charAt(i - 4) != '/' ||
                     output.charAt(i - 3) != '.' ||
                     output.charAt(i - 2) != '.' ||
                     output.charAt(i - 1) != '/')) {
                    
                    // Output ending in a bare ".." segment cannot be popped either, so "/.." is
                    // appended to it.
                    if (i >= 2 &&
                        (i < 3 || output.charAt(i - 3) == '/') &&
                        output.charAt(i - 2) == '.' &&
                        output.charAt(i - 1) == '.') {
                        output.append("/" + removed);
                        continue;
                    }
                    // Pops the last segment together with its leading '/'. For example, output
                    // "/a/b" with input "/../c" leaves output "/a", and the next pass yields
                    // "/a/c".
                    i--;
                    if (i >= 0) {
                        if (output.charAt(i) == '/') i--;
                        while (i >= 0) {
                            if (output.charAt(i) == '/') {
                                output.deleteCharAt(i);
                                break;
                            }
                            output.deleteCharAt(i);
                            i--;
                        }
                        // When the whole output was removed, the leading '/' of input is dropped
                        // so a relative path does not turn absolute. For example, output "a" with
                        // input "/../b" gives "b".
                        if (i < 0 && input.length() >= 1 &&
                            input.charAt(0) == '/') input.deleteCharAt(0);
                    }
                } else {
                    output.append(removed);
                }
            } else {
                // if input consists only of "." or ".." remove prefix
                if (input.length() == 1 && input.charAt(0) == '.') {
                    input.deleteCharAt(0);
                } else
                if (input.length() == 2 &&
                    input.charAt(0) == '.' && input.charAt(1) == '.') {
                    // StringBuffer.delete clamps the end to the length, so this removes the
                    // two-character "..".
                    input.delete(0, 3);
                    // remove ".." if output is "/"
                    if (output.length() == 1 && output.charAt(0) == '/') {
                        continue;
                    }
                    output.append("..");
                } else {
                // move the first path segment in the input to the end of output
                int i;
                // The segment copied includes its leading '/' at i = 0 and stops at the next '/'.
                for (i = 0; i < input.length(); i++) {
                    char ch = input.charAt(i);
                    if (i > 0 && ch == '/') break;
                    output.append(ch);
                }
                input.delete(0, i);
            }}}
        }
        // if output ends with "/.." append a "/"
        int i = output.length();
        // A result ending in a ".." segment gets a trailing '/', e.g. "a/.." becomes "a/../".
        if (i >= 2 &&
            (i < 3 || output.charAt(i - 3) == '/') &&
            output.charAt(i - 2) == '.' &&
            output.charAt(i - 1) == '.') output.append('/');
        return output.toString();
    }
	
	private static String parseIPv6(String ipv6URI) throws URIException
	{			
		// Delimiters are returned as tokens, so a value token is checked when the delimiter that
		// follows it arrives, using lastToken.
		java.util.StringTokenizer st = 
			new java.util.StringTokenizer(ipv6URI, "[.:]", true);
		String token = st.nextToken();
		if(!token.equals("["))
		{
			throw new URIException
				("ipv6 has top start in URI with '[' " + ipv6URI);
		}
		String lastToken = token;

		// Counts down the 16-bit groups still allowed. Eight is the full address. An embedded IPv4
		// part takes the place of two groups.
		int hexCount = 8;
		int ipv4 = 0;
		boolean wasDoublePoint = false;
		boolean leadingSinglePoint = false;
		while(st.hasMoreTokens())
		{
			// URI starts with "[" ":" should only be leading permitted for "::"
			token = st.nextToken();
			// A ':' right after '[' is accepted only if the next token is also ':', which forms a
			// leading "::".
			if(lastToken.equals("[") && token.equals(":"))
			{
				leadingSinglePoint = true;
				lastToken = token;
				continue;
			}
			if(leadingSinglePoint && !token.equals(":"))
			{
				throw new URIException
					("ipv6 leading single ':' not allowed, has to be \"::\" " +
								ipv6URI);
			}
			leadingSinglePoint = false;

			// handling the only one "::" which has only to be permitted
			if(lastToken.equals(":") && token.equals(":"))
			{
				if(wasDoublePoint)
				{
					throw new URIException
					 ("ipv6 only one appearance of \"::\" allowed " +
					 			ipv6URI);
				}
				wasDoublePoint = true;
				lastToken = token;
				continue;
			}
			if(lastToken.equals(":") && token.equals("."))
			{
				throw new URIException
					("\":.\" not allowed " + ipv6URI);
			}


			// A group list may end in ':' only as a trailing "::".
			if(lastToken.equals(":") && token.equals("]"))
			{					
				if(!ipv6URI.endsWith("::]"))
				{
					throw new URIException
					("not allowed ipv6 ending " + ipv6URI);
				}
				lastToken = token;
				continue;
			}
						
			if(token.equals(":") || token.equals(".") || token.equals("]"))
			{
				// following block only for the parsing the ipv4 part in ipv6
				// syntax
				String value = lastToken;
				if( token.equals(".") && (ipv4== 0))
				{
				  // value is compliant simply push it a further 4 byte 
					hexCount = hexCount - 2;
					ipv4 = ipv4 + 4;
				}
				if( (ipv4 > 0 ) && (token.equals(".") || token.equals("]")))
				{
					// decimal-octet = 1*3DIGIT 
					int tempInt = -1;
					try
					{
						tempInt = Integer.parseInt(value);
						// this will be one ipv4 byte block come over all the values
					}
					catch( Exception x)
					{
						throw new URIException
							(" ! (0 >= dec-octet > 255) irregular ipv4 ipv6 mixed address" 
							 + ipv6URI, x);
					}
					// The value- 0 in each of the first four octets marks the 
					// default route that's used when no more exact IPv4 addres 
					// of some network segment is defined in the routing table.
					if( tempInt > 0 && tempInt <= 255)
					{
						ipv4--;
						lastToken = token;
						continue;
					}
					else
					{
						throw new URIException
							(" ! (0 >= dec-octet > 255) irregular ipv4" +
								" ipv6 mixed address" + ipv6URI);
					}
				}	
				
				
				// simple ipv6 is a hex and thus a integer value parseable
				try
				{
					// Parsing is done only to check that the group is hex; the value is discarded.
					Integer.parseInt(value, 16);		
				}
				catch( Exception x)
				{
					throw new URIException
						(" irregular ipv6 address" + ipv6URI, x);
				}
				
				// each ipv6-double-byte-block has minimum one HEXDIG maximum 
				// 4 HEXDIG                      
				if( value.length() > 4) 
				{
					throw new URIException
						("irregular ipv6 address" + ipv6URI);
				}
				hexCount--;

				lastToken = token;
			}
			else
			{
				lastToken = token;
			}
		}

		if(!lastToken.equals("]"))
		{
			throw new URIException
				("ipv6 has to stop in URI with ']' " + ipv6URI);
		}
		
		// A negative count means more than four dotted octets were seen.
		if( ipv4 < 0)
		{
			throw new URIException
			("irregular ipv4 address part, too many ipv4 bytes " + ipv6URI);	
		}
		
		if( ipv4 > 0)
		{
			throw new URIException
			("irregular ipv4 address part, 4 ipv4 bytes needed " + ipv6URI);
		}		
				
		if( hexCount < 0)
		{
			throw new URIException
			("irregular ipv6 address, too many ipv6 double bytes " + ipv6URI);	
		}
		
		// without "::" all double bytes have to be present
		if( !wasDoublePoint && hexCount > 0)
		{
			throw new URIException
			("irregular ipv6 address part, more ipv6 double bytes needed " + 
							ipv6URI);
		}	
			
		
		// The bracketed text is returned unchanged, brackets included, so it becomes the whole
		// authority string.
		return ipv6URI;
	}
	
	
	/**
	 * Parses the specified <tt>uri</tt> starting at the index <tt>fromIndex</tt>
	 * and appends all characters that appear in <code>allowedChars</code> and return the new extracted substring.
	 *
	 * @param uri
	 * @param fromIndex
	 * @param allowedChars
	 * @return the parsed URI component.
	 * @throws NullPointerException if <code>uri</code> is <code>null</code>.
	 * @throws IllegalArgumentException if <code>fromIndex</code> is out of the
	 * 			range.
	 * @throws NullPointerException if <code>allowedChars</code> is <code>null</code>.
	 */
	protected String parseComponent(String uri, int fromIndex, String allowedChars) throws URIException
	{
		if(uri == null) throw new NullPointerException("Argument 'uri' can not be null");  
		// fromIndex equal to the length is allowed and yields an empty component.
		if((fromIndex < 0) || (fromIndex > uri.length())) throw new IllegalArgumentException ("Argument 'fromIndex' must me be in [0, uri.legnth()]");  
		if(allowedChars == null) throw new NullPointerException("Argument 'allowedChars' can not be null");
        
		// deal with bracket in IPv6Adress
		if(allowedChars == "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890-_.!~*'();:@&=+$," && fromIndex < uri.length() && uri.charAt(fromIndex) == '[')
		{
			// deal with IPv6Adress default: no sensible URL in ths conditon at this spot

			int ipv6Start;
			// A bracketed host is handed to parseIPv6 as a whole. Without a closing ']' it falls
			// through to the character scan, which stops at '[' because '[' is not in the allowed
			// set.
			if((ipv6Start = uri.indexOf(']',(fromIndex + 1))) != -1)
			{
				return parseIPv6(uri.substring(fromIndex, ipv6Start +1));
			}
		}
        
		// '%' is always accepted so that escape triplets stay inside the component.
		allowedChars += "%";
		int i = fromIndex;
		for(; i < uri.length(); i++)
		{
			char next = uri.charAt(i);
			if(allowedChars.indexOf(next) == -1) break;
		}
		// The component ends at the first character outside the allowed set. The caller decides
		// whether that character is a valid delimiter.
		return uri.substring(fromIndex, i);
	}
    
	/**
	 * A helper to resolve a relative path.
	 * cf RFC 2396
	 * \S 5.2.3
	 * 5.2. Resolving Relative References to Absolute Form
	 * @param relativePath
	 * @return
	 */
	private String merge(String relativePath)
	{
		// A base with an authority and an empty path merges to "/" plus the reference's path.
		if(authority_ != null && (path_ == null || path_.length() == 0)) return "/" + relativePath;
		if(path_ == null) return relativePath;
        
		int i = path_.lastIndexOf('/'); 
		int j = path_.lastIndexOf("..");
		// An empty reference keeps the whole base path.
		if(relativePath == null || relativePath.length() == 0) return path_; //technically not standard conform
		if(relativePath.startsWith("/")) return relativePath;
        
		//if the path ends with ..,
		if(j + 2 == path_.length() && (i == -1 || i + 3 == path_.length()))
		{
			return path_.substring(0, j + 2) +  "/" + relativePath;
		}
		// Otherwise the last base segment is replaced, e.g. "/a/b" with "c" gives "/a/c". With no
		// '/' in the base path, i+1 is 0 and only relativePath remains.
		return path_.substring(0, i + 1) +  relativePath;
	}


	/**
	 * Resolves the given URI reference against this URI.
	 * @return  the resolved URI without a fragment part.
	 */
	public URI joinUriReference(URI u)
	{
		String scheme, authority, path, query;
		if(u.scheme_ != null && u.scheme_.length() != 0)
		{
			// A reference with its own scheme is taken as is; its path is not normalized on this
			// branch.
			scheme = u.scheme_;
			authority = u.authority_;
			path = u.path_;
			query = u.query_;
		}
		else if(u.authority_ != null && u.authority_.length() != 0)
		{
			scheme = this.scheme_;
			authority = u.authority_;
			path = remove_dot_segments_c14n11(u.path_);
			query = u.query_;
		}
		else
		{
			scheme = this.scheme_;
			authority = this.authority_;
			if(u.path_ != null && u.path_.length() != 0)
			{
				if(u.path_.charAt(0) == '/') path = remove_dot_segments_c14n11(u.path_);
				else path = remove_dot_segments_c14n11(this.merge(u.path_));
				query = u.query_;
			}
			else
			{
				path = this.path_;
				// An empty or absent reference query keeps the base query.
				if(u.query_ != null && u.query_.length() != 0) query = u.query_;
				else query = this.query_;
			}
		}
		//ignore fragment; the parts are already escaped, so they are set without escaping them again
		URI joined = new URI(null, null, null, null, null);
		joined.scheme_ = scheme;
		joined.authority_ = authority;
		joined.path_ = path;
		joined.query_ = query;
		return joined;
	}

	/**
	 * Determines whether this URI consists of a fragment part only.
	 * @return  <code>true</code> if this URI is a pure fragment reference; <code>false</code> otherwise.
	 */
	public boolean isReference()
	{
		// True only for "#frag" style URIs. It relies on the string constructor always leaving
		// path_ as "" rather than null.
		return scheme_ == null && authority_ == null && "".equals(path_) && query_ == null && reference_ != null;
	} 

	public boolean isEmpty()
	{
		return scheme_ == null && authority_ == null && "".equals(path_) && query_ == null && reference_ == null;
	} 

	public boolean isAbsolute()
	{
		return scheme_ != null;
	} 

	public int hashCode()
	{
		// Lowercased unescaped text, matching the case-insensitive comparison in equals for URI
		// candidates.
		return this.toUnescapedString().toLowerCase().hashCode();
	}

	/**
	 * Returns the fragment part of this URI in unescaped form (without escape sequences); 
	 * this is the part of the URI to the right of the <tt>#</tt>, or <tt>null</tt> 
	 * if this URI has no fragment part. 
	 *
	 * @return the fragment part of this URI or <tt>null</tt> if no fragment
	 * 			part is present.
	 */
	public String getReferenceUnescaped()
	{
		return reference_ == null ? null : unescape(reference_);
	}

	/**
	 * Returns the raw fragment part of this URI (in escaped form);
	 * this is the part of the URI to the right of the <tt>#</tt>,
	 * or <tt>null</tt> if this URI has no fragment part.
	 *
	 * @return the raw fragment part of this URI or <tt>null</tt> if no fragment
	 * 			part part is present.
	 */
	public String getReference()
	{
		return reference_;
	}


	/**
	 * Returns the path part of this URI in unescaped form (without escape sequences);
	 * this is the part of this URI between the host and the query parts, or <tt>null</tt>
	 * if this URI has no path part.
	 *
	 * @return the path part of this URI or <tt>null</tt> if no path part is present.
	 */
	public String getPathUnescaped()
	{
		return path_ == null ? null : unescape(path_);
	}

	/**
	 * Returns the raw path part of this URI (in escaped form);
	 * this is the part of this URI between the authority and the query parts,
	 * or <tt>null</tt> if this URI has no path part.
	 *
	 * @return the raw path part of this URI or <tt>null</tt> if no path part is present.
	 */
	public String getPath()
	{
		return path_;
	}


	/**
	 * Decodes the authority section of this URI in unescaped form (without escape sequences);
	 * this is the part to the right of the scheme part and it's closing colon (":"), or <tt>null</tt>
	 * if this URI does not specify an authority.
	 *
	 * @return The authority part of this URI or <tt>null</tt> if no authority is present.
	 */
	public String getAuthorityUnescaped()
	{
		return authority_ == null ? null : unescape(authority_);
	}


	protected String unescape(String escaped)
	{
		if(escaped == null)
		{
			throw new NullPointerException("Argument 'escpaed' can not be null");
		}

		StringBuffer unescaped = new StringBuffer(escaped.length());
		for(int i = 0; i  < escaped.length(); i++)
		{
			char next = escaped.charAt(i);
			if(next != '%')
			{
				unescaped.append(next);
				continue;
			}

			int utf8bytes[] = new int[3];
			utf8bytes[0] = Integer.parseInt(escaped.substring(i+1, i+3), 16);   
			// The 0xE0 test must come before the 0xC0 test, because every lead byte matching 0xE0
			// also matches the 0xC0 mask.
			if((utf8bytes[0] & 0xE0) == 0xE0)
			{
				utf8bytes[1] = Integer.parseInt(escaped.substring(i+4, i+6), 16);
				utf8bytes[2] = Integer.parseInt(escaped.substring(i+7, i+9), 16);
				// Three-byte UTF-8 sequence "%XX%XX%XX". The lead byte gives 4 bits and each
				// continuation byte gives 6. For example, %E2%82%AC gives (0x2<<12)+(0x02<<6)+0x2C
				// = 0x20AC.
				unescaped.append((char)(((utf8bytes[0] & 0x0F) << 12) + ((utf8bytes[1] & 0x3F) << 6 ) + (utf8bytes[2] & 0x3F)));
				// Skips the remaining 8 characters of the 9-character triplet run; the loop
				// increment supplies the ninth.
				i += 8;
			}
			else if((utf8bytes[0] & 0xC0) == 0xC0)
			{
				utf8bytes[1] = Integer.parseInt(escaped.substring(i+4, i+6), 16);
				// Two-byte sequence "%XX%XX". For example, %C3%A9 gives
				// ((0xC3&0x1F)<<6)+(0xA9&0x3F) = 0xC0+0x29 = 0xE9.
				unescaped.append((char)(((utf8bytes[0] & 0x1F) << 6 ) + (utf8bytes[1] & 0x3F)));
				// Together with the loop increment this consumes the 6 characters of two escape
				// triplets.
				i += 5;
			}
			else if((utf8bytes[0] & 0x80) == 0)
			{
				unescaped.append((char)utf8bytes[0]);
				// A single escape triplet "%XX" is 3 characters: 2 skipped here, 1 by the loop.
				i += 2;
			}
			else throw new RuntimeException();
		}
		return unescaped.toString();
	}


	protected String escape(String original, String allowedChars)
	{
		if(original == null)
		{
			throw new NullPointerException("Argument 'original' can not be null");
		}
		if(allowedChars == null)
		{
			throw new NullPointerException("Argument 'allowedChars' can not be null");
		}

		StringBuffer escaped = new StringBuffer();

		byte[] utf8bytes;
		try
		{
			utf8bytes = original.getBytes("UTF8");
		}
		catch(Exception e)
		{
			throw new RuntimeException(e.getMessage());
		}

		for(int i = 0; i  < utf8bytes.length; i++)
		{
			byte next = utf8bytes[i];
			int value = (int)next & 0xFF;
			// Only ASCII bytes listed in allowedChars stay literal. Every byte of a multi-byte
			// UTF-8 sequence is 0x80 or above, so it is always escaped.
			if(value < 0x80 && allowedChars.indexOf((char)value) != -1) escaped.append((char)value);
			else
			{
				escaped.append('%');
				// Emits lowercase hex, e.g. byte 0xC3 becomes "%c3". '%' itself is never in the
				// callers' allowed sets, so a literal '%' becomes "%25".
				escaped.append(Integer.toHexString(value));
			}
		}

		return escaped.toString();
	}


	/**
	 * Determines whether this URI is equal to the given object <tt>candidate</tt>.
	 * <p> Two <tt>URI</tt>s are equal if their unescaped string representations
	 * are equal ignoring case.
	 *
	 * If <tt>candidate</tt> is not an <tt>URI</tt> then its string representation is compared
	 * with the string and the unescaped string representation of this URI, ignoring case.
	 *
	 * @param	candidate  the object the compare with.
	 * @return <tt>true</tt> if and only the objects are considered equal otherwise <tt>false</tt>.
	 */
	public boolean equals(Object candidate )
	{
		// Object.equals is identity here, so the same instance matches at once.
		if(super.equals(candidate)) return true;
		if(candidate instanceof URI)
		{
			URI candidateURI = (URI)candidate;
			return toUnescapedString().equalsIgnoreCase(candidateURI.toUnescapedString());
		}
		// For a non-URI candidate its toString() is compared with both the escaped and unescaped
		// forms, ignoring case.
		return toString().equalsIgnoreCase(candidate.toString()) || this.toUnescapedString().equalsIgnoreCase(candidate.toString());
	}

	/**
	 * Turns a relative URI into an absolute URI relative to another base URI.
	 *
	 * @param	base  the base URI against which <tt>candidate</tt> is resolved.
	 * @param	candidate  an URI which will be made an absolute URI.
	 * @return the new absolute URI.
	 */
	static public URI absolutizeURI(URI base, URI candidate) throws URIException
	{
		if(base == null)
		{
			throw new NullPointerException("Argument 'base' can not be null");
		}
		if(candidate == null)
		{
			throw new NullPointerException("Argument 'candidate' can not be null");
		}

	    // step 1
		URI target = new URI(candidate.toString());

		// step 2
	    if(candidate.scheme_ == null && candidate.authority_ == null && (candidate.path_ == null || candidate.path_.length() == 0) && candidate.query_ == null) return target;

	    // step 3
	    if(candidate.scheme_ != null) return target;

	    // Base parts are copied in order, scheme then authority then path, and the method returns
	    // at the first part the candidate already has.
	    target.scheme_ = base.scheme_;

	    // step 4
	    if(candidate.authority_ != null) return target;

	    target.authority_ = base.authority_;

	    // step 5
	    if(candidate.path_ == null || candidate.path_.startsWith("/")) return target;

    	target.path_ = absolutizePath(base.path_, candidate.path_, '/');

	   return target;
	}
    
	static public String absolutizePath(String basePath, String candidatePath, char seperator) throws URIException
	{
		if(basePath == null)
		{
			throw new NullPointerException("Argument 'basePath' can not be null");
		}
		if(candidatePath == null)
		{
			throw new NullPointerException("Argument 'candidatePath' can not be null");
		}
        
		// handle relative vs absolute path
		boolean abs = new java.io.File(candidatePath).isAbsolute();
		if(abs) return candidatePath;
        
		StringBuffer buf = new StringBuffer();
		int idx = basePath.lastIndexOf(seperator);
		// Keeps the base up to and including its last separator. With no separator, idx becomes 0
		// and nothing is kept.
		if(++idx != 0) buf.append(basePath.substring(0, idx));
		buf.append(candidatePath);
		String composition = buf.toString();
    
		// remove "./"
		String remStr = "." + new Character(seperator).toString();
		int posDel = 0;
		while((posDel = composition.indexOf(remStr, posDel)) != -1)
		{
			// The "./" found inside "../" is skipped here; "../" is handled by the next loop.
			if(posDel != 0 && composition.charAt(posDel-1) == '.')
			{
				posDel += remStr.length();
				continue;
			}
			
			// "./" must start a segment. Text like "a./" cannot be canonicalized and is rejected.
			if(posDel != 0 && composition.charAt(posDel-1) != seperator) 
				throw new URIException("Further canonicalization of path '"+composition+"' failed.");
				
			buf.delete(posDel,posDel+remStr.length());
			composition = buf.toString();
		}
        
		remStr = "." + remStr;
		while((posDel = composition.indexOf(remStr)) != -1)
		{
			int end = posDel + remStr.length();
			// "../" needs a preceding separator and at least one character before that, so there
			// is a directory to remove.
			if(posDel < 2 || composition.charAt(posDel-1) != seperator)
				throw new URIException("Further canonicalization of path '"+composition+"' failed.");
        	
			//get previous dir
			int start = composition.substring(0,posDel-1).lastIndexOf(seperator)+1;
			if(start == -1) start = 0;
			buf.delete(start,end);
			composition = buf.toString();
		}
        
		remStr = new Character(seperator).toString()+"..";
		if(composition.endsWith(remStr))
		{
			int end = composition.length();
			int start = end - remStr.length();
			if(start == 0) throw new URIException("Further canonicalization of path '"+composition+"' failed."); 
        
			//get previous dir
			start = composition.substring(0,start).lastIndexOf(seperator);
			if(start == -1) start = 0;
        	
			buf.delete(start,end);
			composition = buf.toString();
		}

		return composition;
    }
	/**
	 * Creates a URI from the given components of a hierachical URI reference.
	 * <p>
	 * The <code>authority</code> component should be of the form "<host>:<port>". IPv6 addresses are allowed, but the
	 * address should always be enclosed in square brackets. It should thus look something like "[1080:0:0:0:8:800:200C:417A]:8080".
     * </p>
	 *
	 * @param scheme  the scheme component of the URI or <TT/>null<TT/> if not defined
     * @param authority         the authority component of the URI or <TT/>null<TT/> if not defined
     * @param path              the path component of the URI or <TT/>null<TT/> if not defined
     * @param query             the query component of the URI or <TT/>null<TT/> if not defined
     * @param reference         the reference component of the URI or <TT/>null<TT/> if not defined
	 */
	public URI(String scheme, String authority, String path, String query, String reference)
	{
		// Each component is escaped against its own allowed set, so the same character may stay
		// literal in one part and be escaped in another.
		if(scheme != null) scheme_ = escape(scheme, "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890-_.!~*'()+-.");
		if(authority != null) authority_ = escape(authority, "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890-_.!~*'();:@&=+$,");
		if(path != null) path_ = escape(path, "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890-_.!~*'();/:@&=+$,");
		if(query != null) query_ = escape(query, "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890-_.!~*'();/?:@&=+$,");
		if(reference != null) reference_ = escape(reference, "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890-_.!~*'();/?:@&=+$," + ADDITIONAL_REFERENCE_CHARS_);
	}

    /**
     * Creates a URI from the given string.
     *
     * @param uri the string to create the URI from
     * @throws URIException   if the given string violates RFC 2396.
     * @throws NullPointerException if <code>uri</code> is <code>null</code>.
     */
    public URI(String uri) throws URIException
    {
		if(uri == null)
		{
			throw new NullPointerException("Argument 'uri' can not be null");
		}

		int pos = 0;

		// parse scheme
		scheme_ = parseComponent(uri, pos, "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890-_.!~*'()+-.");
		// The first scan is only a candidate scheme. It counts as a scheme only if a ':' follows.
		pos += scheme_.length();
		if(scheme_.length() == 0)
		{
			// A string starting with ':' has an empty scheme and is rejected.
			if(pos < uri.length() && uri.charAt(pos) == ':') throw new URIException("URI '" + uri + "' can not be parsed successfully.");
			scheme_ = null;
		}
		else if(pos != uri.length() && uri.charAt(pos) == ':') pos++;
		else
		{
			// No ':' follows, so the scan is discarded and parsing restarts at 0, treating the
			// text as authority or path.
			scheme_ = null;
			pos = 0;
		}

		// parse authority
		if(pos <= (uri.length() - 2) && uri.substring(pos, pos + 2).equals("//"))
		{
			pos += 2;
			authority_ = parseComponent(uri, pos, "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890-_.!~*'();:@&=+$,");
			pos += authority_.length();
		}

		// parse path
		path_ = parseComponent(uri, pos, "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890-_.!~*'();/:@&=+$,");
		// The path is always set, possibly to "", so URIs parsed from strings never have a null
		// path. isReference and isEmpty rely on this.
		pos += path_.length();

		//parse query
		if(pos <= (uri.length() - 1) && uri.substring(pos, pos + 1).equals("?"))
		{
			pos += 1;
			query_ = parseComponent(uri, pos, "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890-_.!~*'();/?:@&=+$,");
			pos += query_.length();
		}

		//parse fragment
		if(pos <= (uri.length() - 1) && uri.substring(pos, pos + 1).equals("#"))
		{
			pos += 1;
			reference_ = parseComponent(uri, pos, "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890-_.!~*'();/?:@&=+$," + ADDITIONAL_REFERENCE_CHARS_);
			pos += reference_.length();
		}
		
		// Any character no component accepted, such as a space, makes the whole string invalid.
		if(pos < uri.length()) throw new URIException("URI '" + uri + "' can not be parsed successfully.");
    }

	protected 		String scheme_ = null;
	/**
	 * Static and shared by every instance; appending characters here widens the fragment syntax
	 * for all URIs.
	 */
	protected static	String ADDITIONAL_REFERENCE_CHARS_ = "";

	protected 		String authority_ = null;
	protected 		String path_ = null;
	protected 		String query_ = null;
	protected 		String reference_ = null;

}
