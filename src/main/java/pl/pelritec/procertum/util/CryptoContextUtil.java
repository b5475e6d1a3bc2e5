package pl.pelritec.procertum.util;

import iaik.xml.crypto.utils.KeySelectorImpl;
import iaik.xml.crypto.xades.dom.DOMExtensionContext;

import java.security.Key;
import java.util.Iterator;
import java.util.List;

import javax.xml.crypto.KeySelector;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.dom.DOMValidateContext;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Utility class for creating DOMSignContext, DOMValidateContext 
 * and DOMExtensionContext instances.
 * 
 */
public class CryptoContextUtil {


	// Register all children elements having attribute Id
	private static void registerIdAttributes(final DOMCryptoContext ctx, Node node)
	{
		List<Node> nodes = DOMUtil.getAllChildNodes(node);
		nodes.add(node);
		Iterator<Node> it = nodes.iterator();
		while(it.hasNext())
		{
			Node obj = it.next();
			if (obj.getNodeType() == Node.ELEMENT_NODE) 
			{
                if (((Element)obj).hasAttribute("Id"))
                {
                    ctx.setIdAttributeNS(
                       (Element)obj, null, "Id");
                }
            }
		}
	}
	/**
	 * 
	 * @param key signature key to use
	 * @param parent the parent element
	 * @param alreadyRegisteredElement node whose Id attributes (including its descendants') are registered, may be null
	 * @return the sign context
	 */
	public static DOMSignContext createSignContext(Key key, Node parent, Node alreadyRegisteredElement){
		DOMSignContext xadesSignContext = new DOMSignContext(key, parent);
		
		if(null != alreadyRegisteredElement ){
			CryptoContextUtil.registerIdAttributes(xadesSignContext, alreadyRegisteredElement);
		}
		
		return xadesSignContext;
	}
	
	/**
	 * 
	 * @param xadesExtensionContext the parent extension context
	 * @param key signature key to use
	 * @param parent the parent element
	 * @param alreadyRegisteredElement node whose Id attributes (including its descendants') are registered, may be null
	 * @return counter signature XAdES context
	 */
	public static DOMSignContext createCounterSignContext(DOMExtensionContext xadesExtensionContext, final Key key, Node parent, Node alreadyRegisteredElement){
		
		KeySelector key_selector = KeySelector.singletonKeySelector(key);
		DOMSignContext xadesSignContext = xadesExtensionContext.createCounterSignContext(key_selector, parent);
		
		if(null != alreadyRegisteredElement ){
			CryptoContextUtil.registerIdAttributes(xadesSignContext, alreadyRegisteredElement);
		}
		return xadesSignContext;
	}
	
	public static DOMValidateContext createValidateContext(Key key, Node parent, Node elementsToRegister)
	{
		DOMValidateContext context = null;
		if(key != null){
		    context = new DOMValidateContext(key, parent);
		} else {
		    context = new DOMValidateContext(new KeySelectorImpl(), parent);
		}
        
		if(null != elementsToRegister ){
			CryptoContextUtil.registerIdAttributes(context, elementsToRegister);
		}
		
		return context;
	}
	
	public static DOMExtensionContext createExtensionContext(Node elementsToRegister)
	{
		DOMExtensionContext xadesExtensionContext = new DOMExtensionContext();
        CryptoContextUtil.registerIdAttributes(xadesExtensionContext, elementsToRegister);
        return xadesExtensionContext;
	}
}
