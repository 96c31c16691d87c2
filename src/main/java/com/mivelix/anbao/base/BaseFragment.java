/*
 * Abstract base fragment that keeps its host activity and registers itself with a host
 * implementing BackHandledInterface each time it starts. It also offers permission, network and
 * intent helpers. onBackPressed returns false here, leaving the back press unhandled unless a
 * subclass overrides it.
 */
package com.mivelix.anbao.base;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.mivelix.anbao.fragment.inter.BackHandledInterface;
import com.mivelix.anbao.utils.Util;

public abstract class BaseFragment extends Fragment implements
		View.OnClickListener {
	protected Activity mActivity;
	public TextView txt_title;
	protected SparseArray<View> roleViewSparseArray = new SparseArray<View>();
	public TextView txt_title_left;
	public BackHandledInterface mBackHandledInterface;
	private ImageView img_back;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Saved for initIntent, which builds intents against this activity.
		this.mActivity = activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A host that does not implement the interface leaves mBackHandledInterface null, and
		// onStart then skips registration.
		if (this.getActivity() instanceof BackHandledInterface) {
			this.mBackHandledInterface = (BackHandledInterface) this.getActivity();
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		if (mBackHandledInterface != null) {
			// Runs on every start, so the host is told which fragment started most recently.
			mBackHandledInterface.setSelectedFragment(this);
		}
	}

	public boolean isNetworkAvailable(Context context){
		return Util.isNetworkAvailable(context);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

	}
	
	/**
	 * Returns true only when a user is stored and its permission is non-null and contains role.
	 */
	public boolean  getTheModuleRight(String role){
		// Same check as BaseActivity's, reloading user info through BaseApplication on each of up
		// to three calls.
		if(BaseApplication.getInstance().getUserInfo() != null && BaseApplication.getInstance().getUserInfo().getPermission() !=null && BaseApplication.getInstance().getUserInfo().getPermission().contains(role))
		{
			return true;
		}
		else
		return false;
	}

	public void InitRole()
	{
	}

	protected void onActionBarClick() {
	}

	public interface IFragmentInit {
		public void initView(View v);

		public void initDatas();
	}

	@Override
	public void onClick(View v) {
		// Only a default branch, so clicks do nothing until a subclass overrides onClick.
		switch (v.getId()) {
		default:
			break;
		}

	}

	protected Intent initIntent(Class clazz){
		return new Intent(mActivity, clazz);
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * False means the back press was not consumed.
	 */
	public boolean onBackPressed() {

		return false;
	}

}
