package pl.pelritec.procertum;

import java.util.ArrayList;
import java.util.List;

public class ExtendedKeyUsage extends iaik.x509.extensions.ExtendedKeyUsage {
	/**
	 * Logowanie przy użyciu karty inteligentnej, OID 1.3.6.1.4.1.311.20.2.2
	 * (Microsoft Smart Card Login)
	 */
	public static final iaik.asn1.ObjectID smartCardLogon = new iaik.asn1.ObjectID("1.3.6.1.4.1.311.20.2.2", "Logowanie karty inteligentnej");

	/**
	 * Zwraca przyjazne nazwy uprawnieñ zawartych w rozszerzeniu
	 * 
	 * @return przyjazne nazwy uprawnieñ
	 */
	public static String[] getDescriptions(iaik.asn1.ObjectID[] keys) {
		// Unmapped OIDs fall back to getName(), so the result has one entry per key, in the same
		// order.
		List result = new ArrayList();
		for (int i = 0; i < keys.length; i++)
			result.add(ObjectID.getFriendlyName(keys[i]));
		String[] array = new String[result.size()];
		return (String[]) result.toArray(array);
	}
}
