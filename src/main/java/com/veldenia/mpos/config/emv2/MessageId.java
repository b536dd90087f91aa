/*
 * Holds short codes for the UI states of the EMV and contactless flows, and hi and lo split a code
 * into its upper and lower byte.
 */
package com.veldenia.mpos.config.emv2;

public class MessageId {

	//EMV核心状态
	public static final short EMV_UI_NOT_WORKING = 0x0000;
	/**
	 * Codes above 0x7FFF need the (short) cast to fit, so 0x8001 is stored as -32767.
	 */
	public static final short EMV_UI_SELECT_APPLICAITON = (short) 0x8001;
	public static final short EMV_UI_PROMPT_ENTER_PIN = (short) 0x8003;
	public static final short EMV_UI_PROMPT_WRONG_PIN = (short) 0x8004;
	public static final short EMV_UI_PROMPT_PIN_LAST_ATTEMPT = (short) 0x8005;
	public static final short EMV_UI_MANUAL_ENTRY = (short) 0x8002;
	
	public static final short EMV_UI_APPROVED = 0x0003;

	public static final short EMV_UI_DECLINED = 0x0007;
	public static final short EMV_UI_PLEASE_ENTER_PIN = 0x0009;
	public static final short EMV_UI_ERROR_PROCESSING = 0x000F;
	public static final short EMV_UI_REMOVE_CARD = 0x0010;
	public static final short EMV_UI_IDLE = 0x0014;
	public static final short EMV_UI_PRESENT_CARD = 0x0015;
	
	public static final short EMV_UI_PROCESSING = 0x0016;
	public static final short EMV_UI_CARD_READ_OK_REMOVE = 0x0017;
	public static final short EMV_UI_TRY_OTHER_INTERFACE = 0x0018;
	public static final short EMV_UI_CARD_COLLISION = 0x0019;
	public static final short EMV_UI_ONLINE_AUTHORISATION = 0x001B;
	public static final short EMV_UI_SIGN_APPROVED = 0x001A;
	public static final short EMV_UI_TRY_OTHER_CARD = 0x001C;
	public static final short EMV_UI_INSERT_CARD = 0x001D;
	public static final short EMV_UI_CLEAR_DISPLAY = 0x001E;
	public static final short EMV_UI_SEE_PHONE = 0x0020;
	public static final short EMV_UI_PRESENT_CARD_AGAIN = 0x0021;
	
	//非接状态
	public static final short PAY_CL_UI_NA = (short) 0x00FF;
	public static final short PAY_CL_UI_CARD_REMOVED = 0x0022;
	public static final short PAY_CL_UI_ENTER_PIN_SUCCESS = 0x0023;
	public static final short PAY_CL_UI_ENTER_PIN_BYPASS = 0x0024;
	public static final short PAY_CL_UI_PROMPT_PIN_BYPASS_LEFT = (short) 0x8006;
	public static final short PAY_CL_UI_PROMPT_PIN_BYPASS_RIGHT = (short) 0x8007;
	
	/**
	 * Masks bits 8 to 15 before shifting, so a sign-extended negative short still yields its upper
	 * byte: hi(EMV_UI_PROMPT_ENTER_PIN) turns 0xFFFF8003 into 0x8000, then into 0x80, which is
	 * -128 as a byte.
	 */
	public static byte hi(int data) {
        return (byte) ((data & 0xFF00) >> 8);
    }

    /**
     * Keeps only the lowest 8 bits, so lo(0x8003) gives 0x03 and lo(0x00FF) gives -1 as a byte.
     */
    public static byte lo(int data) {
        return (byte) (data & 0xFF);
    }
}
