/*
 * Shows a list of per-app usage entries as rows with the app name, the data used and the speed,
 * each with its unit added as text. Rows are recycled: a new row's views are looked up once and
 * kept in a ViewHolder on the row's tag. Later calls only rebind the text for the current
 * position.
 */
package com.jalvolio.NPT.controller;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvolio.NPT.model.M_Apps_History;
import com.jalvolio.experiencemeprotest.R;

import java.util.ArrayList;

public class AppsDataAdapter extends BaseAdapter {
	private final Context context;
	private final ArrayList<M_Apps_History> data;
	private LayoutInflater inflater;

	public AppsDataAdapter(Context context, ArrayList<M_Apps_History> data) {
		this.context = context;
		this.data = data;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		if (inflater == null) {
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		ViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.row_app_experience, null);
			holder = new ViewHolder();
			holder.tvAppName = (TextView) convertView.findViewById(R.id.tv_exp_appname);
			holder.tvDataUsage = (TextView) convertView.findViewById(R.id.tv_exp_data);
			holder.tvSpeed = (TextView) convertView.findViewById(R.id.tv_exp_speed);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		M_Apps_History history = data.get(position);
		holder.tvAppName.setText(history.getAppName());
		// Values are shown as the model holds them, with " MB" and " Mbps" added and no conversion
		// here, so the list must already carry megabytes and the speed in the intended unit.
		holder.tvDataUsage.setText(history.getData() + " MB");
		holder.tvSpeed.setText(history.getSpeed() + " Mbps");

		return convertView;
	}

	/**
	 * Holds the looked-up views of one row; getView sets only the three text views.
	 */
	static class ViewHolder {
		ImageView imgAppIcon;
		TextView tvAppName;
		TextView tvSpeed;
		TextView tvDataUsage;
	}

}
