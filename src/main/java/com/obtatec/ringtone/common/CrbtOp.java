/*
 * Starts either ordering a ring-back tone or presenting one to a friend, given a ring's details.
 * Both public entry points record the operation type, then startCrbtOp checks the network and the
 * SIM list from TelephonyUtils. With no SIM it shows a toast; with one SIM it goes straight on;
 * with more it asks for a slot. The chosen IMSI then flows through handleSimSelectEvent to an
 * activity start that carries the ring fields as extras. mOpType, mFrom and mCrbtInfo are instance
 * state that is read again when a slot is clicked, so one instance serves one operation at a time.
 */
package com.obtatec.ringtone.common;

import amigoui.app.AmigoAlertDialog;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obtatec.ringtone.CmccCrbtOrderActivity;
import com.obtatec.ringtone.CmccFriendListActivity;
import com.obtatec.ringtone.CmccLoginActivity;
import com.obtatec.ringtone.R;
import com.obtatec.ringtone.cmcc.CmccEnvInterfaceUtil;
import com.obtatec.ringtone.cmcc.RingJSONResponse;
import com.obtatec.ringtone.cmcc.TelephonyUtils;
import com.obtatec.ringtone.cmcc.TelephonyUtils.MySimInfo;
import com.obtatec.ringtone.utils.NetworkUtils;
import com.obtatec.ringtone.utils.RingToneUtils;

import java.util.List;

public class CrbtOp {
	private static final String TAG = "CrbtOp";
	public static final int CRBT_ORDER = 1;
	public static final int CRBT_PRESENT =2;
	/**
	 * Set by each public entry point before startCrbtOp runs, and read again when a slot row is
	 * clicked, so it decides which screen opens.
	 */
	private int mOpType;
	private RingJSONResponse mCrbtInfo;
	private Context mContext;
	/**
	 * Only startOrderCrbt assigns this, so a present keeps whatever an earlier order left here;
	 * the present intent does not carry it.
	 */
	private String mFrom;
	/**
	 * Kept in a field because the row click listeners are built before the dialog exists and reach
	 * it through this field to dismiss it.
	 */
	private AmigoAlertDialog mSelectSlotDialog;
	public CrbtOp(Context context){
		mContext = context;
	}
	public void startOrderCrbt(RingJSONResponse crbtInfo, String from){
		mOpType = CRBT_ORDER;
		mFrom = from;
		startCrbtOp(crbtInfo);
	}
	public void startPresentCrbt(RingJSONResponse crbtInfo){
		mOpType = CRBT_PRESENT;
		startCrbtOp(crbtInfo);
	}
	private void startCrbtOp(RingJSONResponse crbtInfo){
		// A null ring returns without a toast and leaves the previous mCrbtInfo in place.
		if (crbtInfo == null){
			return;
		}
		mCrbtInfo = crbtInfo;
		if(!NetworkUtils.isNetworkAvailable(mContext)){
			Toast.makeText(mContext, R.string.no_network, Toast.LENGTH_SHORT).show();
		}else{
			final List<MySimInfo> cmccSimList = TelephonyUtils.getMySimInfoList(mContext);
			int count = cmccSimList.size();
			// Exactly one SIM needs no choice, zero shows a toast worded for order or present, and
			// two or more open the slot dialog.
			if(count == 1){
				handleSimSelectEvent(cmccSimList.get(0).mImsi);
			}else if(count  < 1){
			    int notifyResId = R.string.toast_order_no_cmcc_sim;
			    // Only CRBT_PRESENT swaps the text; an order, or any other type, keeps the order
			    // wording.
			    switch(mOpType){
			    case CRBT_PRESENT:
			        notifyResId = R.string.toast_present_no_cmcc_sim;
			        break;
			    default:
                    break;
			    }
				Toast.makeText(mContext, notifyResId, Toast.LENGTH_SHORT).show();
			}else{
				showSimSelectDialog(cmccSimList);
			}
		}
	}
	private void showSimSelectDialog(final List<MySimInfo> simList){
        AmigoAlertDialog.Builder b = new AmigoAlertDialog.Builder(mContext);
        b.setTitle(R.string.select_slot);
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View buttonView = inflater.inflate(R.layout.main_select_mnc_layout, null);
        TextView textSlot1 = (TextView) buttonView.findViewById(R.id.first_text);
        TextView textSlot2= (TextView) buttonView.findViewById(R.id.second_text);
        textSlot1.setText(mContext.getString(R.string.slot_one));
        textSlot2.setText(mContext.getString(R.string.slot_two));
        LinearLayout layout1 = (LinearLayout) buttonView.findViewById(R.id.first_item);
        LinearLayout layout2 = (LinearLayout) buttonView.findViewById(R.id.second_item);
        // The first row maps to list entry 0 and the second row to entry 1, so entries past the
        // second cannot be picked from this dialog.
        layout1.setOnClickListener(new OnClickListener() { 
            @Override 
            public void onClick(View v) {  
               mSelectSlotDialog.dismiss();            
               handleSimSelectEvent(simList.get(0).mImsi);
            } 
        }); 
        layout2.setOnClickListener(new OnClickListener() { 
            @Override 
            public void onClick(View v) { 
               mSelectSlotDialog.dismiss();  
               handleSimSelectEvent(simList.get(1).mImsi);
            } 
        });
        b.setView(buttonView);
        // Assigned before show, so the field is set by the time either row can be clicked.
        mSelectSlotDialog = b.create();
        mSelectSlotDialog.show();
    }
	private void handleSimSelectEvent(String imsi) {
		switch(mOpType){
		case CRBT_ORDER:
			// An order opens the order screen when the CMCC environment reports SIM init success
			// and the login screen otherwise; both get the same extras.
			boolean simInit = CmccEnvInterfaceUtil.simInitSuccess();
			Log.i("crbt_dev","CmccEnvInterfaceUtil.simInitSuccess ?="+simInit);
			startCrbtOrderActivity(imsi, simInit ? CmccCrbtOrderActivity.class : CmccLoginActivity.class);
			break;
		case CRBT_PRESENT:
			startCrbtPresentActivity(imsi);
			break;
		}
	}
	/**
	 * The ring fields come from the mCrbtInfo saved by startCrbtOp. A SIM whose CMCC environment
	 * is not initialised signs in on the login screen first, which hands the same extras on.
	 */
	private void startCrbtOrderActivity(String imsi, Class<?> screen){
		if (mCrbtInfo == null){
			return;
		}
		Intent intent = new Intent();
		intent.putExtra("imsi", imsi);
		intent.putExtra("serverUrl", RingToneUtils.getCmccServerUrl());
		intent.putExtra("musicId", mCrbtInfo.mRingId);
		intent.putExtra("songName", mCrbtInfo.mRingName);
		intent.putExtra("singerName", mCrbtInfo.mSingerName);
		intent.putExtra("from", mFrom);
		intent.setClass(mContext, screen);
		mContext.startActivity(intent);
	}
	/**
	 * Unlike the order intent, this passes no server URL or source, and it opens the friend list.
	 */
	private void startCrbtPresentActivity(String imsi) {
		if (mCrbtInfo == null){
			return;
		}
		Intent intent = new Intent();
		intent.putExtra("imsi", imsi);
		intent.putExtra("musicId", mCrbtInfo.mRingId);
		intent.putExtra("songName", mCrbtInfo.mRingName);
		intent.putExtra("singerName", mCrbtInfo.mSingerName);
		intent.setClass(mContext, CmccFriendListActivity.class);
		mContext.startActivity(intent);
	}
	
}
