/*
 * Bridges the applet to the page's JavaScript: init stores the browser window object in the static
 * jso, callBack and the static JSCall then run script through it, and destroy notifies the page
 * before ending the VM.
 */
package ru.gardetra.applet;

import javax.swing.JApplet;

import netscape.javascript.JSObject;

/**
 * класс настроек апплета<br>
 */
public abstract class TApplet extends JApplet{

	private static final long serialVersionUID = 1L;

	/**
	 * Set by callBack from the "appletId" parameter and read by destroy, so destroy only notifies
	 * the page once callBack has stored an ID of at least three characters.
	 */
	protected static String elementID = "";

	/**
	 * инициализатор апплета<br>
	 */
    public void init() {
		try {
			jso = JSObject.getWindow(this);
			System.setSecurityManager(null);
		} catch (UnsatisfiedLinkError e){
			jso = null;
			System.out.println(e.getMessage());
			System.out.println("User navigator not found!");
		} catch (Exception e) {
			jso = null;
			System.out.println(e.getMessage());
			System.out.println("User navigator not found!");
		} 
    }

    /**
     * метод вызова функции обратного вызова<br>
     */
	protected void callBack(){
		elementID = getParameter("appletId");
    	if (elementID == null || elementID.length() <= 0){
    		System.out.println("Element ID is not specified");
    		return;
    	}
    	
    	if (jso != null){
			String js = "if (typeof ___ws_java_callback "
					+ "== 'function') ___ws_java_callback(\""+elementID+"\");";
	    	System.out.println("Calling back with ID " + elementID);
			jso.call( "eval", new String[] {js} );
    	}
	}
	
	protected static JSObject jso = null;
	
	public static void JSCall(String command, String message){
		// Backslashes are doubled before quotes are escaped, so the escapes added for quotes are
		// not doubled again; "it's" becomes it\'s inside the single-quoted argument.
		message = message.trim().replace("\n", "").replace("\\", "\\\\").replace("'", "\\'");
		final String js = command+"('"+message+"')";
		System.out.println("Calling JS: "+ js);
		if (jso != null)
			jso.eval(js);
	}
	/**
	 * метод проверки работоспособности апплета, вернет pong<br>
	 */	
	public String ping(){
		return "pong"; 
	}

    public void destroy(){
    	System.out.println("TApplet:destroy");
    	if (elementID != null && elementID.length() >= 3)
    		TApplet.JSCall("$ws.java.destroy", elementID.substring(3));
    	System.exit(0);
    }
}
