/*
 * Holds eleven string values in one mutable object: the constructor sets all of them at once, and
 * each value has a getter that returns it and a setter that replaces it, with no parsing, checking
 * or conversion in between.
 */
package telrivia.suninpocket.android;

public class CSV {

	/**
	 * The fields have package access, so other classes in this package can read or change them
	 * without going through the accessors.
	 */
	String UIN;
	
	String FIN;
	
	String UOUT;
	
	String FOUT;
	
	String LVA;
	
	String LW;

	String UBAT;
	
	String CCBAT;
	
	String DCBAT;
	
	String CPV;
	
	String STAT;

	/**
	 * Arguments are stored by position in field order. Because all eleven are String, swapped
	 * arguments still compile, and a null argument is stored as given.
	 */
	public CSV(String uIN, String fIN, String uOUT, String fOUT, String lVA,
			String lW, String uBAT, String cCBAT, String dCBAT, String cPV,
			String sTAT) {
		UIN = uIN;
		FIN = fIN;
		UOUT = uOUT;
		FOUT = fOUT;
		LVA = lVA;
		LW = lW;
		UBAT = uBAT;
		CCBAT = cCBAT;
		DCBAT = dCBAT;
		CPV = cPV;
		STAT = sTAT;
	}
	
	
	public String getUIN() {
		return UIN;
	}
	public void setUIN(String uIN) {
		UIN = uIN;
	}
	public String getFIN() {
		return FIN;
	}
	public void setFIN(String fIN) {
		FIN = fIN;
	}
	public String getUOUT() {
		return UOUT;
	}
	public void setUOUT(String uOUT) {
		UOUT = uOUT;
	}
	public String getFOUT() {
		return FOUT;
	}
	public void setFOUT(String fOUT) {
		FOUT = fOUT;
	}
	public String getLVA() {
		return LVA;
	}
	public void setLVA(String lVA) {
		LVA = lVA;
	}
	public String getLW() {
		return LW;
	}
	public void setLW(String lW) {
		LW = lW;
	}
	public String getUBAT() {
		return UBAT;
	}
	public void setUBAT(String uBAT) {
		UBAT = uBAT;
	}
	public String getCCBAT() {
		return CCBAT;
	}
	public void setCCBAT(String cCBAT) {
		CCBAT = cCBAT;
	}
	public String getDCBAT() {
		return DCBAT;
	}
	public void setDCBAT(String dCBAT) {
		DCBAT = dCBAT;
	}
	public String getCPV() {
		return CPV;
	}
	public void setCPV(String cPV) {
		CPV = cPV;
	}
	public String getSTAT() {
		return STAT;
	}
	public void setSTAT(String sTAT) {
		STAT = sTAT;
	}
	
	
}
