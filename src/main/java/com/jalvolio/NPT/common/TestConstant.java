/*
 * Holds shared constants for network test runs: enums naming test states and test kinds, unit
 * label strings, fixed slot positions for output parameters, and parameter name strings. A static
 * initializer fills categotyMap, giving one of three category values (0, 35, 65) to 16 of the 33
 * TestType constants; the other 17 have no entry.
 */
package com.jalvolio.NPT.common;

import java.util.HashMap;
import java.util.Map;

public class TestConstant {
	/**
	 * The three category values stored per test type in categotyMap.
	 */
	public static final int CAT0 = 0;
	public static final int CAT1 = 35;
	public static final int CAT2 = 65;
	/**
	 * A mutable HashMap shared by every caller; get returns null for an unmapped type, and
	 * unboxing that null to int throws NullPointerException.
	 */
	public static final Map<TestType, Integer> categotyMap = new HashMap<TestType, Integer>();

	/**
	 * Declared order fixes the ordinals: IDLE is 0 and FINISHED is 3.
	 */
	public static enum TestState {
		IDLE, STARTED, RUNNING, FINISHED
	};
	
	/**
	 * Declared order fixes each constant's ordinal() and its index in values(), e.g. WAIT is 0 and
	 * YOUTUBE is 4, so adding a constant anywhere but the end shifts the numbers of all that
	 * follow.
	 */
	public static enum TestType{
		WAIT,
		HTTP_UPLOAD,
		HTTP_DOWNLOAD,
		WEBPAGE_LOAD,
		YOUTUBE,
		FACEBOOK_STATUS,
		FACEBOOK_PHOTO,
		PING,
		TRACEROUTE,
		VOICE_CALL_MO,
		VOICE_CALL_MT,
		SMS_MO,
		SMS_MT,
		JUNK1_EMAIL_SEND_RECEIVE,
		EMAIL_RECEIVE,
	    CAPACITY_DL,
		JUNK2_EMAIL_SEND_RECEIVE,
		EMAIL_SEND,
		TWITTER_LOGIN,
		TWITTER_LOAD_HOME_TIMELINE,
		TWITTER_LOAD_USER_TIMELINE,
		TWITTER_SEARCH_TWEET,
		TWITTER_POST_TXT,
		TWITTER_POST_PIC,
		INSTAGRAM_PHOTO,
		INSTAGRAM_VIDEO,
		DROPBOX_FILE_UPLOAD,
		DROPBOX_FILE_DOWNLOAD,
		VIBER_IMAGE,
		VIBER_VIDEO,
		FACEBOOK_LOGIN,
		FACEBOOK_FEEDS,
		FACEBOOK_FRIENDS
	}
	
	/**
	 * Nested interfaces act as namespaces for display strings; their fields are implicitly public,
	 * static and final.
	 */
	public interface Unit{
		public interface Size{
			/**
			 * The byte label is spelled out, while the larger sizes use abbreviations.
			 */
			public static final String B = "Bytes";
			public static final String KB = "KB";
			public static final String MB = "MB";
			public static final String GB = "GB";
		}
		
		public interface Speed{
			public static final String Kbps = "Kbps";
			public static final String Mbps = "Mbps";
		}
		
		public interface Time{
			public static final String MS = "ms";
			public static final String S = "sec";
			public static final String Min = "min";
			public static final String Hour = "hour";
		}
		
		public interface Power{
			public static final String dBm = "dBm";
			public static final String dB = "dB";
		}
	}
	
	/**
	 * Slots run contiguously from 0 to 12, so an array addressed by them needs length 13;
	 * INDEX_OUTPUTn equals n + 6, e.g. INDEX_OUTPUT3 is 9.
	 */
	public interface OutParamIndex{
		public static final int INDEX_ID = 0;
		public static final int INDEX_TYPE = 1;
		public static final int INDEX_STATUS = 2;
		public static final int INDEX_PROGRESS = 3;
		public static final int INDEX_SYS_STATE = 4;
		public static final int INDEX_ERROR_MSG = 5;
		public static final int INDEX_INPUT = 6;
		public static final int INDEX_OUTPUT1 = 7;
		public static final int INDEX_OUTPUT2 = 8;
		public static final int INDEX_OUTPUT3 = 9;
		public static final int INDEX_OUTPUT4 = 10;
		public static final int INDEX_OUTPUT5 = 11;
		public static final int INDEX_OUTPUT6 = 12;
	}

	static {
		// Runs once at class initialization; field initializers run first in textual order, so
		// categotyMap already exists here. Types with no put, such as TWITTER_LOGIN or the two
		// JUNK constants, stay unmapped.
		categotyMap.put(TestType.FACEBOOK_STATUS, CAT0);
		categotyMap.put(TestType.FACEBOOK_PHOTO, CAT0);
		categotyMap.put(TestType.EMAIL_SEND, CAT0);
		categotyMap.put(TestType.EMAIL_RECEIVE, CAT0);
		categotyMap.put(TestType.PING, CAT0);
		categotyMap.put(TestType.TRACEROUTE, CAT0);
		categotyMap.put(TestType.VOICE_CALL_MO, CAT0);
		categotyMap.put(TestType.VOICE_CALL_MT, CAT0);
		categotyMap.put(TestType.SMS_MO, CAT0);
		categotyMap.put(TestType.SMS_MT, CAT0);
		// Three types get category 35.
		categotyMap.put(TestType.WAIT, CAT1);
		categotyMap.put(TestType.HTTP_UPLOAD, CAT1);
		categotyMap.put(TestType.WEBPAGE_LOAD, CAT1);
		// Three types get category 65.
		categotyMap.put(TestType.HTTP_DOWNLOAD, CAT2);
		categotyMap.put(TestType.CAPACITY_DL, CAT2);
		categotyMap.put(TestType.YOUTUBE, CAT2);
		
	}
	
	/**
	 * Plain strings used as parameter names; lookups by these values are case-sensitive, so "NAME"
	 * and "Type" differ in style but must be matched exactly.
	 */
	public interface ParamName {		
		//=========================
		//GENERIC INPUT PARAM NAME
		//=========================
		public static final String ID = "Index";
		public static final String NAME = "NAME";
		public static final String TYPE = "Type";
		public static final String TIMESTAMP = "TimeStamp";
		public static final String CONNECTION_TIMEOUT = "Connection timeout";
		public static final String INPUT = "Input";
		public static final String MESSAGE = "Message";
		public static final String STATUS = "Status";
		public static final String ERROR_MSG = "Error cause";
		public static final String SYS_STATE = "sysState";
		public static final String EVENT_NAME = "Event Name";
		public static final String EVENT_PARAM = "Event Param";
		public static final String LATENCY = "Latency";
		public static final String SIGNAL = "SIGNAL";
		public static final String IS_TIME_BOUND = "isTimeBound";
		public static final String PROGRESS = "Progress";
		public static final String URL = "URL";
		public static final String FILE_NAME = "File name";
		public static final String SOURCE_PATH = "Source path";
		public static final String FILE_SIZE = "File size";
		public static final String TARGET_PATH = "Target path";
		public static final String DATA_THROUGHPUT = "Data throughput";
		public static final String TIME_TAKEN = "TimeTaken";
		public static final String SESSION_THROUGHPUT = "Session throughput";
			
		//=========================
		//GENERIC OUTPUT PARAMS NAME
		//=========================
		public static final String SERVER_ADDRESS = "Server address";
		public static final String CONNECTION_SETUP_TIME = "Connection setup time";
		public static final String  TIME_TO_FIRST_BYTE = "Time to first byte";
		public static final String  TIME_TO_FIRST_PROGRESS = "Time to first progress";
		public static final String  TRANSFER_TIMEOUT = "Transfer timeout";		
		/**
		 * Distinct from CONNECTION_TIMEOUT and TRANSFER_TIMEOUT because all three strings differ.
		 */
		public static final String  TEST_TIMEOUT = "Timeout";
		public static final String THREAD_COUNT = "Thread count";
		public static final String BYTES_DOWNLOADED = "Byte downloaded";

		// =========================
		// WEBPAGE_LOAD specific PARAMS
		//=========================
		public static final String PAGE_LOADING_LATENCY = "Page load latency";

		//=========================
		// YouTube specific PARAMS
		//=========================
		public static final String VIDEO_ID = "VideoId";		

		//=========================
		// UPLOAD specific PARAMS
		//=========================
		public static final String ATTACHMENT_SIZE = "Attachment size";

		//=========================
		// EMAIL_SEND specific PARAMS
		//=========================
		public static final String ATTACHMENT_PATH = "Attachment save path";


		//=========================
		// EMAIL PROTOCOL specific PARAMS
		//=========================
		public static final String EMAIL_ID = "Email Id";
		public static final String EMAIL_USER_ID = "User Id";
		/**
		 * Shares the value "Password" with PASSWORD below, so both address the same entry when
		 * used as keys in one map.
		 */
		public static final String EMAIL_USER_PWD = "Password";
		public static final String EMAIL_SEND_PROTOCOL = "Send protocol";
		public static final String EMAIL_SEND_PORT = "Send port";
		public static final String EMAIL_SEND_HOST = "Send host";
		public static final String EMAIL_TO = "To";
		public static final String EMAIL_FROM_PWD = "From password";
		public static final String EMAIL_FROM = "From";
		public static final String EMAIL_SUB = "Subject";
		public static final String EMAIL_BODY = "Body";
		public static final String EMAIL_SENT_DATE = "Sent date";
		public static final String EMAIL_RECV_DATE = "Receive date";
		
		/**
		 * Player dimensions are keyed by the bare words "Height" and "Width".
		 */
		public static final String PLAYER_HEIGHT = "Height";
		public static final String PLAYER_WIDTH = "Width";
		public static final String IMAGE_PATH = "Image Path";
		public static final String USER_NAME = "User name";
		/**
		 * Same string as EMAIL_USER_PWD, so the two names are interchangeable as keys.
		 */
		public static final String PASSWORD = "Password";
		public static final String VIDEO_RESOLUTION = "Resolution";
	}
	
}
