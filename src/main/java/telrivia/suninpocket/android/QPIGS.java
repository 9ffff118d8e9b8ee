/*
 * A plain mutable holder for QPIGS values. The full constructor fills every column except count.
 * The no-argument constructor leaves all fields at zero, so a reader of an aggregate query can
 * fill just the columns it returns through the setters. Only some columns have setters: DATE,
 * BBB_B, DDD_D, FFFF, GGGG, JJ_JJ, KKK, EEEE, PPPPP, MMMMM and count, so other columns can only
 * come from the full constructor.
 */
package telrivia.suninpocket.android;

/**
 * One QPIGS row, or an average or sum of rows: count holds MAX(ID)-MIN(ID) of an aggregate query.
 */
public class QPIGS {

	/**
	 * Has no setter, so an object built with the no-argument constructor keeps ID at 0.
	 */
	private int ID;
	/**
	 * The only long field; the rows the tests insert hold it in epoch seconds.
	 */
	private long DATE;
	private float BBB_B;
	private float CC_C;
	private float DDD_D;
	private float EE_E;
	private int FFFF;
	private int GGGG;
	private int HHH;
	private int III;
	private float JJ_JJ;
	private int KKK;
	private int OOO;
	private int TTTT;
	private int EEEE;
	private float UUU_U;
	private float WW_WW;
	private int PPPPP;
	/**
	 * B0 to B10 are eleven separate int fields, one per position; the test rows store each as 0 or
	 * 1 (i % 2).
	 */
	private int B0;
	private int B1;
	private int B2;
	private int B3;
	private int B4;
	private int B5;
	private int B6;
	private int B7;
	private int B8;
	private int B9;
	private int B10;
	private int MMMMM;
	private int ON_SERVER;
	/**
	 * Neither constructor sets count; only setCount fills it, so it stays 0 for an object built
	 * through the full constructor.
	 */
	private int count;

	/**
	 * Every field starts at zero; the setters then fill the columns a query returns.
	 */
	public QPIGS() {
	}

	/**
	 * Takes 31 values in field order, from id to on_server; count is not among them.
	 */
	public QPIGS(int id, long date, float bbb_b, float cc_c, float ddd_d, float ee_e, int ffff, int gggg, int hhh, int iii, float jj_jj, int kkk, int ooo, int tttt, int eeee, float uuu_u, float ww_ww, int ppppp, int b0, int b1, int b2, int b3, int b4, int b5, int b6, int b7, int b8, int b9, int b10, int mmmmm, int on_server) {
		this.ID = id;
		this.DATE = date;
		this.BBB_B = bbb_b;
		this.CC_C = cc_c;
		this.DDD_D = ddd_d;
		this.EE_E = ee_e;
		this.FFFF = ffff;
		this.GGGG = gggg;
		this.HHH = hhh;
		this.III = iii;
		this.JJ_JJ = jj_jj;
		this.KKK = kkk;
		this.OOO = ooo;
		this.TTTT = tttt;
		this.EEEE = eeee;
		this.UUU_U = uuu_u;
		this.WW_WW = ww_ww;
		this.PPPPP = ppppp;
		this.B0 = b0;
		this.B1 = b1;
		this.B2 = b2;
		this.B3 = b3;
		this.B4 = b4;
		this.B5 = b5;
		this.B6 = b6;
		this.B7 = b7;
		this.B8 = b8;
		this.B9 = b9;
		this.B10 = b10;
		this.MMMMM = mmmmm;
		this.ON_SERVER = on_server;
	}

	public int getID() {
		return ID;
	}

	public long getDATE() {
		return DATE;
	}

	public void setDATE(long DATE) {
		this.DATE = DATE;
	}

	public float getBBB_B() {
		return BBB_B;
	}

	public void setBBB_B(float BBB_B) {
		this.BBB_B = BBB_B;
	}

	public float getCC_C() {
		return CC_C;
	}

	public float getDDD_D() {
		return DDD_D;
	}

	public void setDDD_D(float DDD_D) {
		this.DDD_D = DDD_D;
	}

	public float getEE_E() {
		return EE_E;
	}

	public int getFFFF() {
		return FFFF;
	}

	public void setFFFF(int FFFF) {
		this.FFFF = FFFF;
	}

	public int getGGGG() {
		return GGGG;
	}

	public void setGGGG(int GGGG) {
		this.GGGG = GGGG;
	}

	public float getJJ_JJ() {
		return JJ_JJ;
	}

	public void setJJ_JJ(float JJ_JJ) {
		this.JJ_JJ = JJ_JJ;
	}

	public int getKKK() {
		return KKK;
	}

	public void setKKK(int KKK) {
		this.KKK = KKK;
	}

	public void setEEEE(int EEEE) {
		this.EEEE = EEEE;
	}

	public int getPPPPP() {
		return PPPPP;
	}

	public void setPPPPP(int PPPPP) {
		this.PPPPP = PPPPP;
	}

	public int getB0() {
		return B0;
	}

	public int getB1() {
		return B1;
	}

	public int getB2() {
		return B2;
	}

	public int getB3() {
		return B3;
	}

	public int getB4() {
		return B4;
	}

	public int getB5() {
		return B5;
	}

	public int getB6() {
		return B6;
	}

	public int getB7() {
		return B7;
	}

	public int getB8() {
		return B8;
	}

	public int getB9() {
		return B9;
	}

	public int getB10() {
		return B10;
	}

	public int getMMMMM() {
		return MMMMM;
	}

	public void setMMMMM(int MMMMM) {
		this.MMMMM = MMMMM;
	}

	/**
	 * As MAX(ID)-MIN(ID), rows with IDs 5 to 9 give 4, one fewer than the number of rows.
	 */
	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}
}
