/*
 * Home screen that swaps between the eaten-food fragment and the empty-state fragment, depending
 * on whether the active meal plan has entries for the current time. It also acts as the fragment's
 * listener, supplying the user id and time and opening a tapped entry.
 */
package gt.ingros.fatalien;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import gt.ingros.fatalien.entity.FoodForDay;
import gt.ingros.fatalien.entity.MealPlan;

import java.util.ArrayList;
import java.util.Calendar;

public class HomeActivity extends BaseActivity implements HomeEatenFragment.IHomeEatenListener {

    private HomeEatenFragment mHomeEatenFragment;
    private HomeEmptyFragment mHomeEmptyFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        // Both fragments are built once and reused by each replace in onResume.
        mHomeEatenFragment = new HomeEatenFragment();
        mHomeEmptyFragment = new HomeEmptyFragment();
    }

    @Override
    protected void onResume() {
        super.onResume();
        initHomeToolbar(false);
        MealPlan mealPlan = MealPlan.findActiveByUserId(getCurrentUser().get_id());
        ArrayList<FoodForDay> items = FoodForDay.findFoodForDay(mealPlan.get_id(), getTime().getTimeInMillis());
        // Chosen again on every resume, so food added or deleted on other screens switches the
        // fragment on return.
        Fragment fragment = items.size() > 0 ? mHomeEatenFragment : mHomeEmptyFragment;
        getFragmentManager().beginTransaction().replace(R.id.home_fragment, fragment).commit();
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_add: {
                startActivity(new Intent(this, FoodFinderActivity.class));
                break;
            }
        }
    }

    @Override
    public void OnFoodItemClick(FoodForDay foodForDay) {
        Intent i = new Intent(this, FoodForDayActivity.class);
        // FoodForDayActivity finds this id and opens the existing entry with its delete button.
        i.putExtra("ITEM_ID", foodForDay.get_id());
        startActivity(i);
    }

    @Override
    public Calendar getCurrentTime() {
        return super.getTime();
    }

    @Override
    public Integer getCurrentUserId() {
        return getCurrentUser().get_id();
    }

}
