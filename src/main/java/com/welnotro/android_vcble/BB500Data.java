/*
 * Plain holder pairing a uuid and a string value with a numeric time; it has no logic of its own.
 */
package com.welnotro.android_vcble;

public class BB500Data {
    public String uuid;
	public String value;
	public double time;
    
	public BB500Data(String uuid,String value,double time) {
		this.uuid=uuid;
		this.value=value;
		this.time=time;
	}
	
	public BB500Data() {
	}
}
