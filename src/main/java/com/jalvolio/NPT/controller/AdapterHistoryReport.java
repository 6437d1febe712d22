/*
 * Binds a list of saved problem reports to list rows that show each report's problem ID, date and
 * status. Recycled rows are reused through a ViewHolder kept in the row's tag. Tapping a row
 * starts ReviewDetails with that report's id in the "review_id" extra, which tells the detail
 * screen which report to load.
 */
package com.jalvolio.NPT.controller;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jalvolio.NPT.model.M_Report_History;
import com.jalvolio.NPT.ui.ReviewDetails;
import com.jalvolio.experiencemeprotest.R;

import java.util.ArrayList;

public class AdapterHistoryReport extends BaseAdapter {
	private ArrayList<M_Report_History> data;
	private LayoutInflater inflater;
	private Context c;

	public AdapterHistoryReport(Context c, ArrayList<M_Report_History> data) {
		this.data = data;
		this.c = c;
		inflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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
		// Item ids are just list positions, so they change whenever the list contents shift.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (inflater == null) {
			inflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		ViewHolder holder;
		if (convertView == null) {
			// The row is inflated with no parent, so the list attaches it after getView returns.
			convertView = inflater.inflate(R.layout.report_history_row, null);
			holder = new ViewHolder();
			holder.tvProblem_id = (TextView) convertView.findViewById(R.id.tv_problem_id);
			holder.tvdate = (TextView) convertView.findViewById(R.id.tv_report_time);
			holder.tvstatus = (TextView) convertView.findViewById(R.id.tv_report_status);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.tvProblem_id.setText(data.get(position).getProblem_id());
		holder.tvdate.setText(data.get(position).getProblem_date());
		holder.tvstatus.setText(data.get(position).getStatus());

		// The listener is replaced on every bind, so a recycled row opens the report now at this
		// position rather than the one it first showed.
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(c,ReviewDetails.class);
				i.putExtra("review_id", data.get(position).getId());
				c.startActivity(i);
			}
		});

		return convertView;
	}

	/**
	 * Caches the three text views found at inflation, so later binds of the same row skip
	 * findViewById.
	 */
	static class ViewHolder {
		TextView tvProblem_id;
		TextView tvdate;
		TextView tvstatus;
	}
}
