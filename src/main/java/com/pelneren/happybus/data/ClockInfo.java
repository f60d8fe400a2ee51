/*
 * Holds one bus-arrival alarm: whether it is switched on, its time of day, a seven-slot repeat
 * pattern, and the bus line, direction and stops it watches. The getters and setters store values
 * as given. isAlarmOn reads the switch, and the weekday accessors guard their index. equals and
 * hashCode make two instances equal when their clockId matches, and Serializable lets the whole
 * record be written out through Java serialization.
 */
package com.pelneren.happybus.data;

import java.io.Serializable;

public class ClockInfo implements Serializable{
	//clock
    public static final int ALARM_CLOCK_SWITCH_ON =0;
    public static final int ALARM_CLOCK_SWITCH_OFF =1;
    public static final int ALARM_CLOCK_WEEKDAY_ON =0;
    public static final int ALARM_CLOCK_WEEKDAY_OFF =1;

    private long clockId;
    private int alarmSwitch;

    private String alarmPeriod;
    private int alarmHour;
    private int alarmMinute;
    /**
     * By default the first five slots are on and the last two are off; the accessors below ignore
     * any index outside 0..6.
     */
    private int[] weekdayState = {
    	    ALARM_CLOCK_WEEKDAY_ON, ALARM_CLOCK_WEEKDAY_ON,
    	    ALARM_CLOCK_WEEKDAY_ON, ALARM_CLOCK_WEEKDAY_ON, ALARM_CLOCK_WEEKDAY_ON,
    	    ALARM_CLOCK_WEEKDAY_OFF, ALARM_CLOCK_WEEKDAY_OFF
    };
    
    public int getAlarmSwitch() {
		return alarmSwitch;
	}
    
    public int getmDirection() {
		return mDirection;
	}

	public void setmDirection(int mDirection) {
		this.mDirection = mDirection;
	}

	public String getAlarmPeriod() {
		return alarmPeriod;
	}

	public void setAlarmPeriod(String alarmPeriod) {
		this.alarmPeriod = alarmPeriod;
	}

	public int getAlarmHour() {
		return alarmHour;
	}

	public void setAlarmHour(int alarmHour) {
		this.alarmHour = alarmHour;
	}

	public int getAlarmMinute() {
		return alarmMinute;
	}

	public void setAlarmMinute(int alarmMinute) {
		this.alarmMinute = alarmMinute;
	}

	
	public int getmOrder() {
		return mOrder;
	}

	public void setmOrder(int mOrder) {
		this.mOrder = mOrder;
	}

	/**
	 * Compares against the literal 0, which equals ALARM_CLOCK_SWITCH_ON, so a freshly built
	 * instance reports true until setAlarmSwitch(1) is called.
	 */
	public boolean isAlarmOn() {
    	return getAlarmSwitch() == 0;
    }

    public void setAlarmSwitch(int alarmSwitch) {
		this.alarmSwitch = alarmSwitch;
	}

	public long getClockId() {
		return clockId;
	}

	public void setClockId(long clockId) {
		this.clockId = clockId;
	}

	/**
	 * Returns false for an out-of-range position instead of throwing; for example,
	 * getWeekdayState(7) is false whatever the array holds.
	 */
	public boolean getWeekdayState(int position) {
        if (position<0 ||position>=weekdayState.length) {
            return false;
        }
        return weekdayState[position] == ALARM_CLOCK_WEEKDAY_ON;
    }

	/**
	 * Out-of-range positions are silently dropped; true stores 0 (on) and false stores 1 (off).
	 */
	public void setWeekdayState(int position, boolean state) {
        if (position<0 ||position>=weekdayState.length) {
            return;
        }
        weekdayState[position] = (state ? ALARM_CLOCK_WEEKDAY_ON : ALARM_CLOCK_WEEKDAY_OFF);
    }

	public String getBusLineNO() {
		return busLineNO;
	}

	public void setBusLineNO(String busLineNO) {
		this.busLineNO = busLineNO;
	}

	public String getBusLine() {
		return busLine;
	}

	public void setBusLine(String busLine) {
		this.busLine = busLine;
	}

	public String getTerminalStation() {
		return terminalStation;
	}

	public void setTerminalStation(String terminalStation) {
		this.terminalStation = terminalStation;
	}

	public String getBusStation() {
		return busStation;
	}

	public void setBusStation(String busStation) {
		this.busStation = busStation;
	}

	public String getStartingStation() {
		return startingStation;
	}

	public void setStartingStation(String startingStation) {
		this.startingStation = startingStation;
	}

	public String getWattingStation() {
		return wattingStation;
	}

	public void setWattingStation(String wattingStation) {
		this.wattingStation = wattingStation;
	}


	/**
	 * Identity rests on clockId alone and no other field is compared, so two records with the same
	 * id match even if their line, time or stops differ.
	 */
	@Override
	public boolean equals(Object o) {
		if(!(o instanceof ClockInfo)){
			return false;
		}
		ClockInfo temp=(ClockInfo)o;
		return clockId==temp.getClockId();
	}

	@Override
	public int hashCode() {
		return 82;
	}


	//目标站台号
	private String busStation;
	//方向
	private int mDirection;
	private String wattingStation;
	//出发站
	private String startingStation;
	//终点站
	private String terminalStation;
	//路线号码
	private String busLineNO;
	//路线
	private String busLine;
	//顺序
	private int mOrder;
}
