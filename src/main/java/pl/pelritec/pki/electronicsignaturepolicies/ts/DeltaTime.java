/*
 * Represents a time span as four BigInteger fields and converts it to and from an ASN.1 SEQUENCE
 * of four INTEGERs. Spans built from numbers or from two dates pass through normalize, which keeps
 * hours, minutes and seconds in range. Decoded spans keep their values exactly as encoded. The
 * compare methods order spans field by field from days down to seconds.
 */
package pl.pelritec.pki.electronicsignaturepolicies.ts;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.INTEGER;
import iaik.asn1.SEQUENCE;

import java.math.BigInteger;
import java.util.Date;

import pl.pelritec.pki.electronicsignaturepolicies.utils.ParentStructure;

public class DeltaTime extends ParentStructure {

	private BigInteger seconds;
	private BigInteger minutes;
	private BigInteger hours;
	private BigInteger days;

	/**
	 * Arguments run from days down to seconds, the reverse of the encoding order; none may be
	 * null, because normalize calls intValue and add on every field.
	 */
	public DeltaTime( BigInteger deltaDays, BigInteger deltaHours, BigInteger deltaMinutes, BigInteger deltaSeconds) {
		this.seconds = deltaSeconds;
		this.minutes = deltaMinutes;
		this.hours = deltaHours;
		this.days = deltaDays;
		normalize();
	}

	public DeltaTime(ASN1Object obj) throws CodingException {
		decode(obj);
	}

	public BigInteger getDeltaSeconds() {
		return seconds;
	}

	public BigInteger getDeltaMinutes() {
		return minutes;
	}

	public BigInteger getDeltaHours() {
		return hours;
	}

	public BigInteger getDeltaDays() {
		return days;
	}

	
	/**
	 * decode
	 * 
	 * @param obj
	 *            ASN1Object
	 * @throws CodingException
	 */
	public void decode(ASN1Object obj) throws CodingException {
		// Components are read seconds first, the same order toASN1Object writes them, so encoding
		// and then decoding restores the same fields.
		seconds = (BigInteger) ((INTEGER) obj.getComponentAt(0)).getValue();
		minutes = (BigInteger) ((INTEGER) obj.getComponentAt(1)).getValue();
		hours = (BigInteger) ((INTEGER) obj.getComponentAt(2)).getValue();
		days = (BigInteger) ((INTEGER) obj.getComponentAt(3)).getValue();

	}

	/**
	 * toASN1Object
	 * 
	 * @return ASN1Object
	 * @throws CodingException
	 */
	public ASN1Object toASN1Object() throws CodingException {
		SEQUENCE seq = new SEQUENCE();
		seq.addComponent(new INTEGER(seconds));
		seq.addComponent(new INTEGER(minutes));
		seq.addComponent(new INTEGER(hours));
		seq.addComponent(new INTEGER(days));
		return seq;
	}

	/**
	 * return returns 1 if this day > compareDay returns 0 if this day ==
	 * compareDay returns -1 if this day < compareDay
	 * 
	 * @return int
	 */
	public int compare(DeltaTime deltaTime) {
		if (this.days.intValue() > deltaTime.getDeltaDays().intValue()) {
			return 1;
		} else if (this.days.intValue() < deltaTime.getDeltaDays().intValue()) {
			return -1;
		} else if (this.hours.intValue() > deltaTime.getDeltaHours().intValue()) {
			return 1;
		} else if (this.hours.intValue() < deltaTime.getDeltaHours().intValue()) {
			return -1;
		} else if (this.minutes.intValue() > deltaTime.getDeltaMinutes().intValue()) {
			return 1;
		} else if (this.minutes.intValue() < deltaTime.getDeltaMinutes().intValue()) {
			return -1;
		} else if (this.seconds.intValue() > deltaTime.getDeltaSeconds().intValue()) {
			return 1;
		} else if (this.seconds.intValue() < deltaTime.getDeltaSeconds().intValue()) {
			return -1;
		} else {
			return 0;
		}
	}

	/**
	 * compare
	 * 
	 * @param deltaTimeThis
	 *            DeltaTime
	 * @param deltaTimeCompare
	 *            DeltaTime
	 * @return int
	 */
	public static int compare(DeltaTime deltaTimeThis, DeltaTime deltaTimeCompare) {
		if (deltaTimeThis.getDeltaDays().intValue() > deltaTimeCompare.getDeltaDays().intValue()) {
			return 1;
		} else if (deltaTimeThis.getDeltaDays().intValue() < deltaTimeCompare.getDeltaDays().intValue()) {
			return -1;
		} else if (deltaTimeThis.getDeltaHours().intValue() > deltaTimeCompare.getDeltaHours().intValue()) {
			return 1;
		} else if (deltaTimeThis.getDeltaHours().intValue() < deltaTimeCompare.getDeltaHours().intValue()) {
			return -1;
		} else if (deltaTimeThis.getDeltaMinutes().intValue() > deltaTimeCompare.getDeltaMinutes().intValue()) {
			return 1;
		} else if (deltaTimeThis.getDeltaMinutes().intValue() < deltaTimeCompare.getDeltaMinutes().intValue()) {
			return -1;
		} else if (deltaTimeThis.getDeltaSeconds().intValue() > deltaTimeCompare.getDeltaSeconds().intValue()) {
			return 1;
		} else if (deltaTimeThis.getDeltaSeconds().intValue() < deltaTimeCompare.getDeltaSeconds().intValue()) {
			return -1;
		} else {
			return 0;
		}
	}
	
	// Carries overflowing seconds, minutes and hours into the next larger unit.
	private void normalize(){
		// Each loop subtracts 60, 60 or 24 until the field is in range and adds the count to the
		// next unit; only values above the limit change. Example: 125 s, 59 min, 23 h, 0 days
		// gives 5 s and carry 2, so 61 min becomes 1 min with carry 1, then 24 h becomes 0 h with
		// carry 1, giving 1 day.
		int carry =0;
		if(seconds.intValue()>59){
			while(seconds.intValue()>59){
			carry++;
			seconds = seconds.subtract(BigInteger.valueOf(60));
			System.out.println(seconds.toString());
			}
		}
		minutes = minutes.add(BigInteger.valueOf(carry));
		
		carry = 0;
		if(minutes.intValue()>59){
			while(minutes.intValue()>59){
			carry++;
			minutes = minutes.subtract(BigInteger.valueOf(60));
			}
		}
		hours = hours.add(BigInteger.valueOf(carry));
		
		carry = 0;
		if(hours.intValue()>23){
			while(hours.intValue()>23){
				carry++;
				hours = hours.subtract(BigInteger.valueOf(24));
			}
		}
		days = days.add(BigInteger.valueOf(carry));
	}
	
	


	/**
	 * calculateDeltaTime
	 * 
	 * @param startDate
	 *            Date
	 * @param endDate
	 *            Date
	 * @return DeltaTime
	 */
	public static DeltaTime calculateDeltaTime(Date startDate, Date endDate) {
		// Returns null when the end precedes the start; equal dates give an all-zero span.
		if(endDate.before(startDate)){
			return null;
		}		 
		// Whole units come from integer division and the remainders are kept: 90,061,500 ms gives
		// 90,061 s, 1,501 min, 25 h and 1 day, so the span is 1 day, 1 h, 1 min and 1 s. Leftover
		// milliseconds are dropped.
		long milliSeconds = endDate.getTime()-startDate.getTime();
		long seconds = milliSeconds/1000;
		long minutes = seconds/60;
		long hours = minutes/60;
		long days = hours/24;
		BigInteger s = BigInteger.valueOf(seconds%60);
		BigInteger m = BigInteger.valueOf(minutes%60);
		BigInteger h = BigInteger.valueOf(hours%24);
		BigInteger d = BigInteger.valueOf(days);
		return new DeltaTime(d,h,m,s);
	}
	
	public String toString(){
		StringBuffer sb = new StringBuffer();
		sb.append("\ndelta_seconds: ");
		sb.append(seconds.toString());
		sb.append("\tdelta_minutes: ");
		sb.append(minutes.toString());
		sb.append("\tdelta_hours: ");
		sb.append(hours.toString());
		sb.append("\tdelta_days: ");
		sb.append(days.toString());
		return sb.toString();
	}

}
