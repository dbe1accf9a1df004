package com.ns.sip;

/**
 * Integer PTT states with names for logging and parsing.
 */
public class PttState {
  
  
  /**
   * 상태 설명: 현재 상태는 발언권이 없음은 알고 있지만(Listen중이라는 뜻), GROUP PTT 수신이 안됨.
   */
  public static final int NONE = 0;
  
  
  /**
   * Talk pemit 대기상태. 상태설명: Talk permit(발언권 요청)를 보낸후 현재 기다리는 상태임
   */
  public static final int QUEUING = 1;
  
  
  /**
   * 이 단말이 TALK 중입니다.
   */
  public static final int TALK = 2;
  
  
  /**
   * 상대측이 TALK 입니다.
   */
  public static final int LISTEN = 3;

  public static final int ERROR = 4;
  
  private static final String NAME_NONE    = "NONE";
  private static final String NAME_QUEUING = "QUEUING";
  private static final String NAME_TALK    = "TALK";
  private static final String NAME_LISTEN  = "LISTEN";
  private static final String NAME_ERROR   = "ERROR";
  private static final String NAME_UNKNOWN = "NOT_DEFINED";
  
  
  /**
   * Any value outside 0 to 4 gives "NOT_DEFINED" rather than throwing.
   */
  public static String toString(int state) {
    String ret = null;
    switch (state) {
    case NONE:
      ret = NAME_NONE;
      break;
    case QUEUING:
      ret = NAME_QUEUING;
      break;
    case TALK:
      ret = NAME_TALK;
      break;
    case LISTEN:
      ret = NAME_LISTEN;
      break;
    case ERROR:
      ret = NAME_ERROR;
      break;
    default:
      ret = NAME_UNKNOWN;
      break;
    }
    
    return ret;
  }
  
  
  /**
   * Unknown names give -1; a null name throws NullPointerException from the string switch.
   */
  public static int fromString(String stateName) {
    int ret = -1;
    
    switch (stateName) {
    case NAME_NONE:
      ret = NONE;
      break;
    case NAME_QUEUING:
     ret = QUEUING;
      break;
    case NAME_TALK:
      ret = TALK;
      break;
    case NAME_LISTEN:
      ret = LISTEN;
      break;
    case NAME_ERROR:
      ret = ERROR;
      break;
    }
    
    return ret;
  }


  private PttState() {
    //util class: no instances
  }
}
