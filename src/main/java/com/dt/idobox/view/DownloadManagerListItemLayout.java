/*
 * Shows one download-list row: an icon loaded with Glide, a file name, a progress bar and a
 * control button whose label and background follow the download's state. The three-argument
 * constructor inflates the child views into this layout. setDownloadInfo redraws every child from
 * a DownloadInfo and can be called again for each new item. Taps on the button and long presses on
 * the row are handled only after setEventListener is called, which passes them to the caller's
 * EventListener.
 */
package com.dt.idobox.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.dt.idobox.R;
import com.dt.idobox.download.DownloadInfo;
import com.lidroid.xutils.http.HttpHandler;

public class DownloadManagerListItemLayout extends RelativeLayout implements View.OnClickListener, View.OnLongClickListener {

	private ImageView mIcon;
	private TextView mName;
	private Button mControl;
	private ProgressBar mProgress;

	/**
	 * mContext is assigned only after chaining to the three-argument constructor, so Glide in
	 * setDownloadInfo uses the context stored here.
	 */
	public DownloadManagerListItemLayout(Context context) {
		this(context, null);
		mContext = context;
	}

	public DownloadManagerListItemLayout(Context context, AttributeSet attrs) {
		this(context, attrs,0);
		mContext = context;
	}

	public DownloadManagerListItemLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        LayoutInflater.from(context).inflate(R.layout.ido_toolbox_dlmgr_list_item_childs, this, true);

        mIcon = findViewById(R.id.ido_toolbox_dlmgr_item_icon);
        mName = findViewById(R.id.ido_toolbox_dlmgr_item_name);
        mControl = findViewById(R.id.ido_toolbox_dlmgr_item_control);
        mProgress = findViewById(R.id.ido_toolbox_dlmgr_item_progress);
    }

    private EventListener mEventListener;

    public void setDownloadInfo(DownloadInfo info, RequestOptions requestOptions) {
		
        mDownloadInfo = info;
        Glide.with(mContext)
                .load(info.getIcon())
                .apply(requestOptions)
                .into(mIcon);
		
		mName.setText(info.getFileName());
		
		HttpHandler.State state = info.getState();
		// A zero file length would divide by zero, so the bar shows 0 instead. Otherwise the
		// fraction is rounded up: progress 1 of length 3 gives 33.3, shown as 34.
		if (info.getFileLength() != 0L) {
			mProgress.setProgress((int) Math.ceil(((float) info.getProgress() / (float) info.getFileLength()) * 100));
		} else {
			mProgress.setProgress(0);
		}
		
		// Cancelled and failed downloads both get the continue label. Success forces the bar to
		// 100 whatever the byte counts say. Waiting shows a wait label, and any other state shows
		// pause; both use the pause icon.
		if (state == HttpHandler.State.CANCELLED || state == HttpHandler.State.FAILURE) {
			mControl.setText("继续");
			mControl.setBackgroundResource(R.drawable.ido_ic_continue);
		} else if (state == HttpHandler.State.SUCCESS) {
			mControl.setText("安装");
			mControl.setBackgroundResource(R.drawable.ido_ic_install);
			mProgress.setProgress(100);
		} else if (state == HttpHandler.State.WAITING){
			mControl.setText("等待");
			mControl.setBackgroundResource(R.drawable.ido_ic_pause);
		} else {
			mControl.setText("暂停");
			mControl.setBackgroundResource(R.drawable.ido_ic_pause);
		}
	}

	/**
	 * Click handlers are attached here and not in the constructor, so mEventListener is set before
	 * onClick or onLongClick can use it.
	 */
	public void setEventListener(EventListener eventListener) {
		mEventListener = eventListener;
		mControl.setOnClickListener(this);
		this.setOnLongClickListener(this);
    }

    public interface EventListener {
		void onControlClick();
		boolean onItemLongClick();
    }

	@Override
	public void onClick(View v) {
		mEventListener.onControlClick();
	}

	@Override
	public boolean onLongClick(View v) {
		// Returning the listener's result tells Android whether the long press was consumed.
		return mEventListener.onItemLongClick();
	}

    private Context mContext;
    private DownloadInfo mDownloadInfo;
}
