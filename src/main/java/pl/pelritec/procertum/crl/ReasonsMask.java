package pl.pelritec.procertum.crl;

/**
 * Klasa reprezentująca maskę przyczyn unieważnienia,
 * które muszą być sprawdzone podczas weryfikacji statusu
 * certyfikatu, lub przyczyn obecnych na liście CRL.
 */
class ReasonsMask {
	
	/**
	 * Zmienna przechowująca informacje o przyczynie rewokowania.
	 */
	protected int reasons = 0;

	/**
	 * Zwraca true jesli przyczyny (z parametru incomeReasons) 
	 * mieszcza sie pomiedzy wszystkimi dostepnymi przyczynami
	 * (9 najmłodszych bitów).
	 * 
	 */
	public static boolean isValidReasons(int incomeReasons)
	{
		// 511 = 0x1FF, the lowest 9 bits; for example 512 fails, 3 passes.
		return ((incomeReasons & ~511) == 0);
	}

	/**
	 * Dodaje dodatkowe przyczyny unieważnienia do maski.
	 * 
	 * @param incomeReasons ReasonFlags
	 * @exception IllegalArgumentException jeśli <tt>incomeReasons</tt> zawiera nieprawidłowe bity
	 */
	
	public int addReasons(int incomeReasons) {
		
		if (!isValidReasons(incomeReasons)) {
			throw new IllegalArgumentException("Niedopuszczalna wartość ReasonsFlag (" + incomeReasons + ")");
		}
		
		// OR only adds reasons; bits already set are never cleared.
		this.reasons = this.reasons | incomeReasons;
		return this.reasons;
	}

	/**
	 * Resetuje maskę przyczyn.
	 * 
	 */
	public void reset()
	{
		this.reasons = 0;
	}

	/**
	 * Sprawdza, czy wszystkie możliwe przyczyny zostały dodane do maski.
	 * 
	 */
	public boolean isAllReasons()
	{
		// True only when all 9 bits are set, that is, reasons equal 511.
		return (this.reasons == 511);
	}

	/**
	 * Sprawdza, czy zadane przyczyny unieważnienia zgadzają się z przyczynami
	 * sprawdzanymi przez obiekt klasy ReasonsMask.
	 * 
	 * @param incomeReasons ReasonFlags
	 * @return true jesli ten obiekt ma tą samą bitową reprezentację,
	 * false w przeciwnym razie
	 */
	public boolean matches(int incomeReasons) {
		// XOR gives zero only when the values are equal bit for bit, for example 5^5=0 and 5^4=1.
		return ((incomeReasons ^ this.reasons) == 0);
		
	}

	/**
	 * Zwraca maskę przyczyn jako liczbę całkowitą.
	 * 
	 */
	public int getReasons() {
		return this.reasons;
	}

	/**
	 * Ustawia maskę przyczyn na podaną.
	 * 
	 * @param reasons ReasonFlags
	 * @exception IllegalArgumentException jeśli <tt>reasons</tt> zawiera nieprawidłowe bity
	 */
	public void setReasons(int reasons) {
		if (!isValidReasons(reasons)) {
			throw new IllegalArgumentException("reasonsMask = " + reasons);
		}
		this.reasons = reasons;
	}

	/**
	 * Wartości maski przyczyn A oraz B są traktowane jako flagi,
	 * więc operacja logicznego AND jest wykonywana bit po bicie.
	 *
	 * @param incomeMask przyczyny unieważnienia
	 * @return maska przyczyn po wykonaniu operacji
	 * @exception IllegalArgumentException jeśli <tt>incomeMask</tt> zawiera nieprawidłowe bity
	 */
	
	public int intersectReasons(int incomeMask) {
		if (!isValidReasons(incomeMask)) {
			throw new IllegalArgumentException("reasonsMaskIn = " + incomeMask);
		}
		// AND keeps only reasons common to both masks, for example 0b110 & 0b011 = 0b010.
		this.reasons = this.reasons & incomeMask;  
		return this.reasons;
	}
}
