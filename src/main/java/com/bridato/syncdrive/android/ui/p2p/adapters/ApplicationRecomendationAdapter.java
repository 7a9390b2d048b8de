/*
 * Lists recommended apps that are not yet installed. The constructor parses app models from an XML
 * resource and removes each one whose package the config manager reports as installed. It records
 * the remaining package names and labels in two public lists at matching indices. getCount and
 * getView read the same filtered list, so row n shows the nth surviving app.
 */
package com.bridato.syncdrive.android.ui.p2p.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.p2p.xml.XmlApprecomendationParser;
import com.minonia.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ApplicationRecomendationAdapter extends BaseAdapter {
	
	private Context context;
	private List<XmlApprecomendationParser.AppModel> apps;
	private ApiConfigManager configManager;
	public List<String> packageNames;
	public List<String> appLabels;
	
	private Log log;
	
	public ApplicationRecomendationAdapter(Context context, Log log,
			ApiConfigManager configManager) {
		super();
		this.context = context;
		this.configManager = configManager;
		packageNames = new ArrayList<String>();
		appLabels = new ArrayList<String>();
		this.log = log;
		XmlApprecomendationParser parser = new XmlApprecomendationParser();
		parser.parse(this.context.getResources(), R.xml.a);
		this.apps = parser.getAppModels();
		// drop recommendations that are already installed
		Iterator<XmlApprecomendationParser.AppModel> appsIterator = apps.iterator();
		while(appsIterator.hasNext()) {
		    XmlApprecomendationParser.AppModel nextApp = appsIterator.next();
		    if(this.configManager.isPackageInstalled(nextApp.packageName)) {
		        // Removal goes through the iterator because deleting from the list inside a
		        // for-each loop would throw ConcurrentModificationException.
		        appsIterator.remove();
		    } else {
		        packageNames.add(nextApp.packageName);
		        appLabels.add(nextApp.name);
            }
        }
		this.log.d("ApplicationRecomendationAdapter",
					"NewApplist@@" + apps.size() + packageNames + appLabels);
	}

	@Override
	public int getCount() {
		return apps.size();
	}

	@Override
	public Object getItem(int position) {
		// Callers cannot learn a row's app from getItem or getItemId; packageNames and appLabels
		// at the same position give it.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}
	

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is reused as is; only its icon and text are rewritten below.
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.c,
					null);
		}
		// The icon is looked up by drawable name at runtime, and getIdentifier returns 0 when no
		// drawable has that name.
		int drailbleId = context.getResources().getIdentifier(
				apps.get(position).iconName, "drawable",
				context.getPackageName());
		ImageView appIcon = ((ImageView) convertView
				.findViewById(R.id.ai));
		appIcon.setImageResource(drailbleId);
		TextView appName = ((TextView) convertView
				.findViewById(R.id.bE));
		appName.setText(apps.get(position).name);
		return convertView;
	}

}
