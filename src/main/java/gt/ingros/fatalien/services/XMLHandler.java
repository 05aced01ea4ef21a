/*
 * Imports food nutrition data bundled as XML assets into the FoodItem store. start walks the asset
 * tree from its root through readFoodItems. That method recurses into entries ending in .xml, and
 * for each leaf file it copies the file to disk with copyXML, parses it with VTD-XML and builds
 * one FoodItem per parser_data_category table inside a single transaction. The locale of those
 * items comes from the file name. The shared instance from getInstance keeps the most recently
 * passed Context, which both methods read through getContext.
 */
package gt.ingros.fatalien.services;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Environment;

import com.ximpleware.AutoPilot;
import com.ximpleware.VTDGen;
import com.ximpleware.VTDNav;

import gt.ingros.fatalien.db.Config;
import gt.ingros.fatalien.entity.FoodItem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;

public class XMLHandler extends Root {

    private static XMLHandler mSingleton = null;

    /**
     * Creates the shared instance on the first call and rebinds it to the given Context on every
     * call, so later asset and file access uses the latest caller's Context.
     */
    public static XMLHandler getInstance(Context context) {
        if (null == mSingleton) {
            mSingleton = new XMLHandler(context);
        }
        mSingleton.setContext(context);
        return mSingleton;
    }

    protected XMLHandler(Context context) {
        super(context);
    }

    public void start() {
        readFoodItems("");
    }

    /**
     * Returns false when listing or copying an asset throws, which also stops the remaining
     * siblings; parse or database errors inside one file are only printed, and the method still
     * returns true.
     */
    private boolean readFoodItems(String path) {

        try {
            String fileList[] = getContext().getAssets().list(path);
            // A non-empty listing is treated as a directory, and the root is listed with an empty
            // path; an empty listing is treated as a single file to import.
            if (fileList.length > 0) {
                for (String filename : fileList) {
                    // Avoids a leading slash at the root: path "" with a.xml gives a.xml, while
                    // path dir gives dir/a.xml.
                    String path1 = path.length() > 0 ? path + "/" : "";
                    // Only children ending in .xml are visited, so subdirectories without that
                    // suffix are skipped.
                    if (filename.endsWith(".xml")) {
                        boolean result = readFoodItems(path1 + filename);
                        if (!result) {
                            return false;
                        }
                    }
                }
            } else {
                long start = System.currentTimeMillis();
                String databaseFileName = copyXML(path);
                try {
                    FoodItem.model().beginTransaction();
                    VTDGen vg = new VTDGen();
                    if (vg.parseFile(databaseFileName, true)) {
                        // Splitting on dots and underscores takes the second token as the locale
                        // when there are at least three tokens. breakfast_spain_hoteles.xml yields
                        // breakfast, spain, hoteles and xml, so lang is spain and becomes es
                        // below; food.xml yields two tokens and keeps en.
                        String[] parts = path.split("[\\._]"); /* breakfast_spain_hoteles.xml */
                        String lang = "en";
                        if (parts.length > 2) {
                            lang = parts[1];
                        }
                        if (lang.equals("english")) lang = "en";
                        if (lang.equals("russian")) lang = "ru";
                        if (lang.equals("spain")) lang = "es";
                        if (lang.equals("finland")) lang = "fi";
                        if (lang.equals("swedish")) lang = "se";
                        if (lang.equals("french")) lang = "fr";
                        if (lang.equals("german")) lang = "de";
                        VTDNav vn = vg.getNav();
                        AutoPilot ap = new AutoPilot(vn);
                        // Each table element is visited in document order, and only those whose
                        // name attribute is parser_data_category produce an item.
                        ap.selectElement("table"); // select an element name;
                        while (ap.iterate()) {
                            String tableName = vn.toString(vn.getAttrVal("name"));
                            if (tableName.equals("parser_data_category")) {
                                FoodItem foodItem = new FoodItem(getContext());
                                lang = H.toFoodLocale(lang);
                                foodItem.setLocale(lang);
                                AutoPilot ap2 = new AutoPilot(vn);
                                // The second AutoPilot walks the column elements beneath the table
                                // where the cursor currently sits.
                                ap2.selectElement("column");
                                while (ap2.iterate()) {
                                    String value = vn.toNormalizedString(vn.getText()); // get the text content
                                    String name = vn.toString(vn.getAttrVal("name"));
                                    // Blank or whitespace-only columns are skipped, which leaves
                                    // that field as the FoodItem constructor set it.
                                    if (value != null && value.trim().length() > 0) {
                                        value = value.trim();
                                        if (name.equals("id")) {
                                            // Integer.parseInt on malformed text throws, which
                                            // abandons the rest of the file through the inner
                                            // catch before the transaction is marked successful.
                                            foodItem.setServerId(Integer.parseInt(value));
                                        } else if (name.equals("id_cat")) {
                                            int category_id = Integer.parseInt(value);
                                            foodItem.setCategoryId(category_id);
                                            // binarySearch needs Config.IDS_FOR_SERVING_SIZE
                                            // sorted ascending; a listed category gets serving
                                            // size 1 and any other gets 100.
                                            int idx = Collections.binarySearch(Config.IDS_FOR_SERVING_SIZE, category_id);
                                            if (idx >= 0) {
                                                foodItem.setServingSize(1);
                                            } else {
                                                foodItem.setServingSize(100);
                                            }
                                        } else if (name.equals("name")) {
                                            foodItem.setFoodName(value);
                                            String normalizedFoodName = FoodItem.toServiceName(value);
                                            foodItem.setServiceName(normalizedFoodName);
                                        } else if (name.equals("kcal")) {
                                            foodItem.setCalories(Double.parseDouble(value));
                                        } else if (name.equals("fats")) {
                                            foodItem.setFats(Double.parseDouble(value));
                                        } else if (name.equals("carbohydrates")) {
                                            foodItem.setCarbs(Double.parseDouble(value));
                                        } else if (name.equals("proteins")) {
                                            foodItem.setProteins(Double.parseDouble(value));
                                        }
                                    }
                                }
                                foodItem.initByServerId();
                            }
                        }
                    }
                    // Reached only when no exception occurred; a parseFile that returns false
                    // skips item creation but still marks the transaction successful.
                    FoodItem.model().setTransactionSuccessful();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // endTransaction always runs to pair with beginTransaction, and the copied
                    // file is only scheduled for deletion when the JVM exits.
                    FoodItem.model().endTransaction();
                    File f = new File(databaseFileName);
                    f.deleteOnExit();
                }
                long end = System.currentTimeMillis();
                Log.d("%s = %d", path, (end - start));
            }
        } catch (Exception e) {
            return false;
        }

        return true;
    }

    /**
     * Copies the named asset into the app's databases directory, or under external storage in
     * debug builds, keeping the asset's relative path, and returns the absolute file name for
     * VTDGen to parse.
     */
    private String copyXML(String name) throws IOException {

        AssetManager am = getContext().getAssets();
        InputStream myInput = am.open(name);

        String outFileName = null;

        if (!Config.IS_DEBUG) {
            outFileName = "/data/data/" + H.getPackageName(getContext()) + "/databases/";
        } else {
            File f = Environment.getExternalStorageDirectory();
            outFileName = f.getAbsolutePath() + "/Android/data/" + H.getPackageName(getContext()) + "/";
        }

        if (null != outFileName) {
            File f1 = new File(outFileName);
            if (!f1.exists()) {
                // mkdir creates only the final directory level, so its parent must already exist.
                f1.mkdir();
            }
        }

        outFileName += name;

        OutputStream myOutput = null;
        // Both streams are closed even when the copy fails.
        try {
            myOutput = new FileOutputStream(outFileName);

            byte[] buffer = new byte[1024];
            int length;
            // read returns -1 at the end of the stream, which ends the loop; each chunk is at most
            // 1024 bytes.
            while ((length = myInput.read(buffer)) > 0) {
                myOutput.write(buffer, 0, length);
            }

            myOutput.flush();
        } finally {
            if (myOutput != null) myOutput.close();
            myInput.close();
        }
        return outFileName;
    }

}
