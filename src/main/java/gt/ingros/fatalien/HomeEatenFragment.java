/*
 * Shows the current day's eaten foods of the user's active meal plan with total percent, total
 * calories, and protein, fat and carb progress against the plan's norms. The host activity must
 * implement IHomeEatenListener: onAttach checks this, onResume asks it for the user id and time to
 * reload the plan and list, and a tapped row is handed back through OnFoodItemClick.
 * FoodListAdapter keeps the list it shows so that click positions map to entries.
 */
package gt.ingros.fatalien;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import gt.ingros.fatalien.entity.FoodForDay;
import gt.ingros.fatalien.entity.MealPlan;

import java.util.ArrayList;
import java.util.Calendar;

import junit.framework.Assert;

public class HomeEatenFragment extends Fragment implements AdapterView.OnItemClickListener {

    private MealPlan mMealPlan;
    private FoodListAdapter mAdapter;
    private IHomeEatenListener mCallback;

    private TextView mProtein;
    private TextView mFat;
    private TextView mCarbs;
    private TextView mTotalProcent;
    private TextView mTotalCalories;
    private ListView mListView;

    private ProgressBar mProteinBar;
    private ProgressBar mFatBar;
    private ProgressBar mCarbsBar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_home_eaten, container, false);
        mProtein = view.findViewById(R.id.txt_protein);
        mFat = view.findViewById(R.id.txt_fat);
        mCarbs = view.findViewById(R.id.txt_carbs);
        mTotalProcent = view.findViewById(R.id.txt_total_procent);
        mTotalCalories = view.findViewById(R.id.txt_total_calories);
        mListView = view.findViewById(R.id.food_list);
        mListView.setOnItemClickListener(this);
        mProteinBar = view.findViewById(R.id.protein_progress);
        mFatBar = view.findViewById(R.id.fat_progress);
        mCarbsBar = view.findViewById(R.id.carbs_progress);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloaded on every resume so the totals and the list reflect changes made on other
        // screens.
        mMealPlan = MealPlan.findActiveByUserId(mCallback.getCurrentUserId());
        ArrayList<FoodForDay> foodList = mMealPlan.getFoodForDay(mCallback.getCurrentTime().getTimeInMillis());
        mAdapter = new FoodListAdapter(getActivity(), foodList);
        mListView.setAdapter(mAdapter);
        mTotalProcent.setText(String.valueOf(mMealPlan.getTotalProcent()) + "%");
        mTotalCalories.setText(mMealPlan.getTotalCaloriesFormat() + " " + getString(R.string.txt_kcal));
        setNutrientValue(mProtein, mProteinBar, mMealPlan.getTotalProteins(), mMealPlan.getNormalProteins());
        setNutrientValue(mFat, mFatBar, mMealPlan.getTotalFats(), mMealPlan.getNormalFats());
        setNutrientValue(mCarbs, mCarbsBar, mMealPlan.getTotalCarbs(), mMealPlan.getNormalCarbs());
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Fails at attach time with a clear message when the activity does not implement the
            // callback interface.
            mCallback = (IHomeEatenListener) activity;
            Assert.assertNotNull(mCallback);
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement IHomeEatenListener");
        }
    }

    /**
     * Shows whole grams against the norm and sets the bar. At or under the norm the bar fills
     * normally, e.g. 42.7 of 60 reads 42 of 60 g at progress 42; above it the bar switches to the
     * full drawable and shrinks by the excess, e.g. 75 of 60 gives 60 − 15 = 45.
     */
    private void setNutrientValue(TextView textView, ProgressBar progressBar, Double grams, Integer normal) {
        String text = grams.intValue() + " " + getString(R.string.txt_of) + " ";
        progressBar.setMax(normal);
        if (grams.intValue() > normal) {
            progressBar.setProgressDrawable(getResources().getDrawable(R.drawable.progress_bar_full));
            Double progress = grams - normal;
            progressBar.setProgress(normal - progress.intValue());
        } else {
            progressBar.setProgressDrawable(getResources().getDrawable(R.drawable.progress_bar));
            progressBar.setProgress(grams.intValue());
        }
        textView.setText(text + normal + " " + getString(R.string.txt_g));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (mCallback != null) {
            ArrayList<FoodForDay> items = mAdapter.getFoodList();
            // Ignores a position beyond the list held by the adapter.
            if (items.size() > position)
                mCallback.OnFoodItemClick(items.get(position));
        }
    }

    class FoodListAdapter extends ArrayAdapter<FoodForDay> {

        private ArrayList<FoodForDay> mFoodList;

        public FoodListAdapter(Context context, ArrayList<FoodForDay> data) {
            super(context, R.layout.list_item_food_for_day, data);
            // Kept to map click positions back to entries; it is the same list the ArrayAdapter
            // displays.
            mFoodList = data;
        }

        public ArrayList<FoodForDay> getFoodList() {
            return mFoodList;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A recycled row reuses the holder stored in its tag, skipping inflation and the view
            // lookups.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(getContext())
                        .inflate(R.layout.list_item_food_for_day, null);
                holder.foodName = convertView.findViewById(R.id.txt_food_name);
                holder.calories = convertView.findViewById(R.id.txt_calories);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            FoodForDay item = getItem(position);
            holder.foodName.setText(item.getFoodItem().getFoodName().trim());
            // Calories come already formatted from the entry, followed by the kcal label.
            String calories = item.getCaloriesFormat() + " " + getString(R.string.txt_kcal);
            holder.calories.setText(calories);
            convertView.setTag(holder);
            return convertView;
        }

        class ViewHolder {
            TextView foodName;
            TextView calories;
        }

    }

    /**
     * Implemented by the host activity; the fragment keeps no user or time of its own.
     */
    interface IHomeEatenListener {
        void OnFoodItemClick(FoodForDay foodForDay);
        Calendar getCurrentTime();
        Integer getCurrentUserId();
    }

}
