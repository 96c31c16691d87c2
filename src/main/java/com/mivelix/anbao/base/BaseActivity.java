/*
 * Base activity that sets up the status bar and registers itself with AppManager on creation, then
 * removes itself on destruction. It adds helpers for background work, intents, toasts, string
 * lookup and permission checks. Its finish applies a closing transition chosen by exitAnim, which
 * finish(int) sets just before finishing.
 */
package com.mivelix.anbao.base;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.mivelix.anbao.R;
import com.mivelix.anbao.utils.AppManager;
import com.mivelix.anbao.utils.ConcurrentFactory;
import com.mivelix.anbao.utils.StatusBarUtil;
import com.mivelix.anbao.utils.Util;

public class BaseActivity extends FragmentActivity  {
	
	private ConcurrentFactory concurrentFactory;
	protected Context context;
	int exitAnim=0;
	/**
	 * Static, so one value is shared by every activity in the process.
	 */
	public static int LIST_TYPE = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // Kept so helpers such as showToast can use the activity as their Context.
        context = this;
		StatusBarUtil.setRootViewFitsSystemWindows(this, true);
		StatusBarUtil.setTranslucentStatus(this);
		// Paired with the removal in onDestroy, so AppManager's list holds only activities not yet
		// destroyed.
		AppManager.getAppManager().addActivity(this);
	}

	@SuppressWarnings("deprecation")
	private void unLockScreen(){
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON  
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON  
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON); 
	} 
	/**
	 * Gets the ConcurrentFactory singleton on first use. It then submits the runnable as a
	 * background task built with the current time in milliseconds.
	 */
	public  void runOnBgThread(Runnable runnable){
		if(concurrentFactory==null){
			concurrentFactory =ConcurrentFactory.getInstance();
		}
		ConcurrentFactory.BgTask task = ConcurrentFactory.TaskBuilder.buildBgTask(System.currentTimeMillis(), runnable);
		concurrentFactory.run(task);
	}
	
	protected Intent initIntent(Class clazz){
		return new Intent(this, clazz);
	}
	
	public boolean isNetworkAvailable(Context context){
		return Util.isNetworkAvailable(context);
	}
	
	@Override
	protected void onStop(){
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		AppManager.getAppManager().removeActivity(this);
	}

	
	public String getStringById(int stringId){  
		return this.getResources().getString(stringId);  
	}
	
	public void showToast(String msg){
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void finish() {
		super.finish();
        // Zero is the default and gives the stock transition toward the right. Any other value is
        // used as the exit animation, with no enter animation.
        if (exitAnim == 0) {
        	overridePendingTransition(R.anim.anim_none , R.anim.trans_center_2_right);
        } else {
        	overridePendingTransition(0 , exitAnim);
        }
	}
	/**
	 * Returns true only when a user is stored and its permission is non-null and contains role.
	 */
	public boolean  getTheModuleRight(String role){

		// Each getUserInfo call here may reload from preferences when the cached user has no id.
		if(BaseApplication.getInstance().getUserInfo() != null && BaseApplication.getInstance().getUserInfo().getPermission() !=null && BaseApplication.getInstance().getUserInfo().getPermission().contains(role))
		{
			return true;
		}
		else
		return false;
	}
    /**
     * Stores the animation before finish, so the overridden finish reads it.
     */
    public void finish(int exitAnim) {
        this.exitAnim = exitAnim;
        finish();
    }
   
    public String getXmlString(int stringId) {
        return getResources().getString(stringId);
    }


}
