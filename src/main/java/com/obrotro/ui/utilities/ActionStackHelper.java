/*
 * Process-wide singleton of flags that ask screens to unwind to the main menu, optionally followed
 * by a login. shouldLogin reads and clears the login flag in one call, so only the first caller
 * sees true. The back flag stays set until stopGoingBackToMainMenu.
 */
package com.obrotro.ui.utilities;

public class ActionStackHelper {
	private static final ActionStackHelper instance = new ActionStackHelper();
	private boolean login = false;
	
	private boolean goBackToMainMenu;

	private ActionStackHelper() {
	}
	
	public static ActionStackHelper getInstance() {
		return instance;
	}

	public void goBackToMainMenu(){
		goBackToMainMenu = true;
		login = false;
	}
	
	public boolean shouldGoBackToMainMenu(){
		return goBackToMainMenu;
	}
	
	public void stopGoingBackToMainMenu(){
		goBackToMainMenu = false;
	}

	public void goBackToMainMenuAndLogin() {
		goBackToMainMenu = true;
		login = true;
	}
	
	public boolean shouldLogin(){
		boolean returnLogin = login;
		login = false;
		return returnLogin;
	}
	
	public void logoutReady(){
		login = false;
	}
}
