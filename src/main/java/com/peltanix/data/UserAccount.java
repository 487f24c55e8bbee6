/*
 * Lazily creates and returns one shared account holding a fixed user id, whose load, save and
 * clear hooks have empty bodies, so logout currently changes nothing. getSharedPreferences returns
 * the application's default preferences.
 */
package com.peltanix.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.bralalin.timecamera.MyApplication;

public class UserAccount {
	
	public static  final boolean DEBUG=true;
	
	public static  String MAIN_HOST="http://api.sample-host.example";//API
	
	
	

	private static UserAccount account = null;
	
	/**
	 * Runs load() before getInstance hands the object out.
	 */
	private UserAccount() {
		load();	
	}
	
	public static SharedPreferences getSharedPreferences(){
		return PreferenceManager.getDefaultSharedPreferences(MyApplication.getAppContext());
	}
		
	public static UserAccount getInstance(){
		if(account == null)
			account = new UserAccount();
		return account;
	}
	
	private String uid="10000";

	
	public void load() {
	}
	
	public void save() {
	}
	
	public void clear() {	
	}
	
	public void logout(Context ctx){
		clear();
	
	}
}
