package com.bf.zaltavan_lib;

public class Constants {
    // used by SharedPreferences
    public static final String PREFERENCE_NAME = "trioliet_preferences";

    public static final String SERVER_IP_PREFERENCE = "server_ip";
	public static final String SERVER_IP = "192.168.1.1";

	public static final String SERVER_IP_PORT_PREFERENCE = "port";
	public static final int SERVER_PORT = 5527;

	public static final String SERVER_DEBUG_MODE_PREFERENCE = "debug_mode";
	
	// timings
    public static final Integer TIMING_INITIAL_WAKEUP_MS = 50;
	public static final Integer TIMING_KEEP_ALIVE_INITIAL_MS = 10000;
    public static final Integer TIMING_KEEP_ALIVE_PERIODIC_MS = 10000;
    public static final Integer TIMING_ZERO_TIMEOUT_MS = 3000;
    public static final Integer TIMING_WATCHDOG_PERIODIC_MS = 250;
    public static final Integer TIMING_WATCHDOG_TIMEOUT_MS = 1000;



	public static final String COMMAND_ALL_ENQ = Character.toString((char) 05);
	
	public static final String LINE_ONE_MESSAGE_CODE   = "Ol1\u0002";
	public static final String LINE_TWO_MESSAGE_CODE   = "Ol2\u0002";
	public static final String LINE_THREE_MESSAGE_CODE = "Ol3\u0002";
	public static final String LINE_ALL_MESSAGE_CODE   = "Ol7\u0002";

	// main message
	public static final String MAIN_MESSAGE_CODE       = "Om02";

	
	public static final String ANNOUNCER_NET    = "NET";
	public static final String ANNOUNCER_GROSS  = "GROSS";
	public static final String ANNOUNCER_MOTION = "MOTION";
	public static final String ANNOUNCER_LOAD   = "LOAD";
	public static final String ANNOUNCER_TEST   = "TEST";
	public static final String ANNOUNCER_CALL   = "CALL";
	public static final String ANNOUNCER_DATA  = "DATA";  
	public static final String ANNOUNCER_ID    = "ID";
	public static final String ANNOUNCER_KG    = "kg";
	public static final String ANNOUNCER_LB    = "lb";

    public static final int ANN_Bit_CAL_45 = 0x405040;
    public static final int ANN_Bit_test_2 = 0x444040;
    public static final int ANN_Bit_Right_arrow3 = 0x404048;
    public static final int ANN_Bit_ID_2 = 0x404050;
    public static final int ANN_Bit_PrintRight_1 = 0x404060;

    public static final int ANN_Bit_kg_5 = 0x404041;
    public static final int ANN_Bit_period_1 = 0x404042;
    public static final int ANN_Bit_GrossDown_6 = 0x404044;
    public static final int ANN_Bit_lb_5 = 0x406040;

    public static final int ANN_Bit_up_arrow_34 = 0x404140;
    public static final int ANN_Bit_load_down_4 = 0x404240;
    public static final int ANN_Bit_down_2 = 0x484040;

    public static final int ANN_Bit_colon_45 = 0x404440;

    public static final int ANN_Bit_net_down_1 = 0x424040;
    public static final int ANN_Bit_colon_23 = 0x504040;

    public static final int ANN_Bit_motion_up_1 = 0x414040;

    public static final int ANN_Bit_period_2 = 0x404840;
    public static final int ANN_Bit_period_3 = 0x604040;

    public static final int ANN_Bit_AllbitsOFF = 0x404040;
    public static final int ANN_Bit_AllbitsON = 0x7F7F7F;

    // 460 scale commands
    public static final String COMMAND_460_CHECK_COMBINE= "79";
    public static final String COMMAND_460_FIELD 	   = "71";
    public static final String COMMAND_460_ESC 		   = "75";
    public static final String COMMAND_460_START_STOP   = "73";
    public static final String COMMAND_460_FUNCTION	   = "37";
    public static final String COMMAND_460_ZERO 		   = "05";
    public static final String COMMAND_460_7 		   = "46";
    public static final String COMMAND_460_8 		   = "36";
    public static final String COMMAND_460_9 		   = "26";
    public static final String COMMAND_460_ON   	   = "08";
    public static final String COMMAND_460_4 		   = "25";
    public static final String COMMAND_460_5 		   = "15";
    public static final String COMMAND_460_6 		   = "14";
    public static final String COMMAND_460_1 		   = "34";
    public static final String COMMAND_460_2 		   = "45";
    public static final String COMMAND_460_3 		   = "35";
    public static final String COMMAND_460_ENTER 	   = "33";
    public static final String COMMAND_460_LEFT 		   = "42";
    public static final String COMMAND_460_RIGHT 	   = "22";
    public static final String COMMAND_460_UP   		   = "44";
    public static final String COMMAND_460_CLEAR 	   = "17";
    public static final String COMMAND_460_DOWN 	   = "24";
    public static final String COMMAND_460_HELP 	   = "13";
    public static final String COMMAND_460_ID		   = "12";
    public static final String COMMAND_460_0 		   = "16";
    public static final String COMMAND_460_SELECT 	   = "27";
    public static final String COMMAND_460_OFF 	   = "off";

    // Command for the CCI-300 scale
    public static final String COMMAND_CC300_PAUSE 	   = "20";
    public static final String COMMAND_CC300_ENTER 	   = "33";          // same as 460
    public static final String COMMAND_CC300_PRINT 	   = "23";
    public static final String COMMAND_CC300_GROSS_NET   = "10";
    public static final String COMMAND_CC300_TARE 	   = "40";
    public static final String COMMAND_CC300_ZERO 	   = "43";

	public static final String API_LOGIN_URL	= "https://www.scale-portal.example/GT/Farm_GUID_Request.aspx";
	public static final String API_RECORDS_URL	= "http://www.scale-portal.example/GT/Record_Records_JSON.aspx";
	public static final String REGISTER_URL	= "http://scale-portal.example/gt";

	//shared preference table name
	public static final String SharedPreferences = "SharedPrefs";

	// shared preference keys
	public static final String SETTINGS_DATA_QUEUE = "DataQueue";
	public static final String SETTINGS_FARMGUID = "FarmGUID";
	public static final String SETTINGS_USER_EMAIL = "UserEmail";
	
	public static final String TEST_USERNAME = "test@scale-portal.example";
	public static final String TEST_PASSWORD = "PASSWORD_PLACEHOLDER";
	public static final String TEST_FARMGUID = "FARM_GUID_PLACEHOLDER";

}
