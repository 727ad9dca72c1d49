package com.jaldenix.quickmemo;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

/**
 * Full-size widget with five shortcut buttons. Each opens Splash with a MEMO_ID extra naming the
 * action: writing, drawing, photo, recording or memo box.
 */
public class WidgetProviderFull extends WidgetProvider {
    public WidgetProviderFull() {
    }

    public void onEnabled(Context context) {
        super.onEnabled(context);
    }

    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);

        // 모든 구성 위젯을 업데이트할 반복문
        int N = appWidgetIds.length;
        // A single update can cover several placed instances of this widget, so each id gets its
        // own views.
        for (int i = 0; i < N; i++) {
            int appWidgetId = appWidgetIds[i];

            // 버튼마다 요청 코드를 달리해야 서로 다른 PendingIntent가 만들어진다

            // 글쓰기를 눌렀을 때 Splash로 연결될 인텐트 설정
            Intent writingintent = new Intent(context, Splash.class);
            writingintent.putExtra("MEMO_ID", "WIDGET_WRITING");
            // The five intents differ only in extras, and PendingIntent matching ignores extras.
            // Codes 0 to 4 keep them apart. With flags 0, an existing PendingIntent with the same
            // code is reused with its first extras.
            PendingIntent writingpendingIntent = PendingIntent.getActivity(context, 0, writingintent, 0);

            // 핸드라이팅을 눌렀을 때 Splash로 연결될 인텐트 설정
            Intent drawingintent = new Intent(context, Splash.class);
            drawingintent.putExtra("MEMO_ID", "WIDGET_DRAWING");
            PendingIntent drawingpendingIntent = PendingIntent.getActivity(context, 1, drawingintent, 0);

            // 사진을 눌렀을 때 Splash로 연결될 인텐트 설정
            Intent photointent = new Intent(context, Splash.class);
            photointent.putExtra("MEMO_ID", "WIDGET_PHOTO");
            PendingIntent photopendingIntent = PendingIntent.getActivity(context, 2, photointent, 0);

            // 녹음 추가를 눌렀을 때 Splash로 연결될 인텐트 설정
            Intent recordingintent = new Intent(context, Splash.class);
            recordingintent.putExtra("MEMO_ID", "WIDGET_RECORDING");
            PendingIntent recordingpendingIntent = PendingIntent.getActivity(context, 3, recordingintent, 0);

            // 메모박스를 눌렀을 때 Splash로 연결될 인텐트 설정
            Intent memoboxintent = new Intent(context, Splash.class);
            memoboxintent.putExtra("MEMO_ID", "WIDGET_MEMOBOX");
            PendingIntent memoboxpendingIntent = PendingIntent.getActivity(context, 4, memoboxintent, 0);


            // 위젯 레이아웃 변경
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_full);

            // 버튼 터치 시 연결 인텐트로 변경
            views.setOnClickPendingIntent(R.id.callWriting, writingpendingIntent);
            views.setOnClickPendingIntent(R.id.callDrawing, drawingpendingIntent);
            views.setOnClickPendingIntent(R.id.callPhoto, photopendingIntent);
            views.setOnClickPendingIntent(R.id.callRecording, recordingpendingIntent);
            views.setOnClickPendingIntent(R.id.callMemobox, memoboxpendingIntent);

            // Appwidget manager에게 업데이트 요청
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
    }
}
