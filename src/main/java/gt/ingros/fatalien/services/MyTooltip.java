package gt.ingros.fatalien.services;

import android.content.Context;

import com.db.chart.Tools;
import com.db.chart.view.Tooltip;

import java.text.DecimalFormat;

/**
 * The calorie chart's point tooltip: the tapped point's whole calories, centred above it.
 */
public class MyTooltip extends Tooltip {

    public MyTooltip(Context context, int layoutId, int valueId) {
        super(context, layoutId, valueId);
        setVerticalAlignment(Alignment.BOTTOM_TOP);
        setHorizontalAlignment(Alignment.CENTER);
        setDimensions((int) Tools.fromDpToPx(64), (int) Tools.fromDpToPx(28));
        setValueFormat(new DecimalFormat("#"));
    }
}
