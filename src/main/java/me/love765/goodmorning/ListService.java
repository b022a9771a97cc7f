/*
 * Builds the row factory for a widget list each time the system asks for one, passing along the
 * widget id and the "kind" extra from the launching intent.
 */
package me.love765.goodmorning;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViewsService;

import unnamed.WidgetListFactory;

/**
 * ウィジェットの一覧に行データを提供する。
 */

public class ListService extends RemoteViewsService {
	@Override
	public final RemoteViewsFactory onGetViewFactory(Intent i_args) {
		Context    context   = getApplicationContext();
		String     kind      = i_args.getStringExtra("kind");
		// A missing id falls back to AppWidgetManager.INVALID_APPWIDGET_ID instead of failing.
		int        widgetId  = i_args.getIntExtra("appWidgetId", AppWidgetManager.INVALID_APPWIDGET_ID);
		return new WidgetListFactory(widgetId, context, kind);
	}
}
