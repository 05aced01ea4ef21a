package gt.ingros.fatalien.services;

import android.content.Context;

/**
 * Base of the classes that need a Context: entities, models and the XML importer.
 */
public class Root {

    private Context mContext;

    public Root(Context context) {
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }

    public void setContext(Context context) {
        mContext = context;
    }
}
