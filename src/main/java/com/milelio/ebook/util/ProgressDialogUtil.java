/*
 * Wraps a ProgressDialog that controls how key presses can close it. The permitClose and
 * forceCloseWiddow flags are fixed at construction and are read by the dialog's key handler. The
 * show and dismiss wrappers check the showing state first, and any RuntimeException from the
 * dialog is ignored.
 */
package com.milelio.ebook.util;

import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;

public class ProgressDialogUtil {
   private ProgressDialog pd;

   /**
    * When permitClose is false the dialog cannot be cancelled and cancle_listener is ignored.
    */
   public ProgressDialogUtil(final Context context,String title,String res,final boolean permitClose,final boolean forceCloseWiddow,DialogInterface.OnCancelListener cancle_listener){
	   pd = new ProgressDialog(context) {
		    @Override
		    public boolean dispatchKeyEvent(KeyEvent event) {
		       // Only key-down events are filtered. Back is blocked unless permitClose is set.
		       // With forceCloseWiddow it first calls restartPackage on the app's own package and
		       // then passes the event on. Every other key except Home is consumed.
		       if (event.getAction()==KeyEvent.ACTION_DOWN) {
				      if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
				    	 if(!permitClose){
				    		return true;
				    	 }
				    	 if(forceCloseWiddow){
				    		 final String name = context.getPackageName();
						     final ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
						     am.restartPackage(name);
				    	 }
				      } else if (event.getKeyCode() != KeyEvent.KEYCODE_HOME) {
					     return true;
				      }
		    	}
		    	return super.dispatchKeyEvent(event);
		    }
	   };
	   pd.setTitle(title);
	   pd.setMessage(res);
	   if(!permitClose){
		   pd.setCancelable(false);
	   }else{
		   if(cancle_listener!= null){
			   pd.setOnCancelListener(cancle_listener);
		   }
	   }
   }
   
   public void setMessage(String message){
	   if(pd!= null){
		   pd.setMessage(message);
	   }
   }

   public void setTitle(String title){
	   if(pd!=null){
		   pd.setTitle(title);
	   }
   }
   
   public void showProgress(){
	   if(pd!=null&&!pd.isShowing()){
          try {
	           pd.show();
          } catch (RuntimeException exception) {
	
          }
	   }
   }
   
   public void closeProgress(){
	   if(pd!=null&&pd.isShowing()){
		   try {
 	           pd.dismiss();
 	       } catch (RuntimeException exception) {

           }
	   }
   }
   
   public boolean isShowing(){
	   return (pd!=null&&pd.isShowing());
   }
   
   
}
