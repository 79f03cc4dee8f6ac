/*
 * Shows a list of report reasons for one wallpaper. On a tap it either sends the matching report
 * through VelrelorService or starts an email report, then logs the choice with the app tracker and
 * closes.
 */
package com.velrelor.views;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;

import com.velrelor.services.VelrelorService;
import com.velrelor.wallpapers.hd.PattayaApplication;
import com.velrelor.wallpapers.hd.R;

public class ReportDialog2 extends Dialog {
    private final Context mContext;
    private final int mWallpaperId;
    private final ListView mListView;

    public ReportDialog2(Context context, int wallpaperId) {
        super(context);

        // The title feature has to be requested before setContentView installs the layout.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        mContext = context;
        mWallpaperId = wallpaperId;
        setContentView(R.layout.report_2);

        mListView = (ListView) findViewById(R.id.lv_list);
        mListView.setAdapter(new ReportAdapter(mContext));
        mListView.setDividerHeight(0);
        // mListener is a field initializer, so it is already set when the constructor body runs.
        mListView.setOnItemClickListener(mListener);
    }

    AdapterView.OnItemClickListener mListener = new AdapterView.OnItemClickListener() {

        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            int type = 0;
            String trackString = "";

            VelrelorService velrelorService = VelrelorService.getInstance();

            // Positions 0 to 2 map to report types 1 to 3. Position 3, and any other position,
            // leave type at 0 and go to the email report. Positions past 3 are also tracked with
            // an empty label.
            switch (position) {
                case 0:
                    type = 1;
                    trackString = "Sexual Content";
                    break;
                case 1:
                    type = 2;
                    trackString = "Graphic Violence";
                    break;
                case 2:
                    type = 3;
                    trackString = "Abuse Content";
                    break;
                case 3:
                    trackString = "Report by Email";
                    break;
                default:
                    break;
            }

            if (type != 0) {
                velrelorService.reportAsync(mWallpaperId, type);
            } else {
                PattayaApplication.reportByEmail(mWallpaperId, getContext());
            }

            // track
            PattayaApplication.getTracker().trackEvent("Wallpaper Report",
                    "Report", trackString, 0);

            dismiss();
        }
    };
}
