/*
 * Searches food items by name as the user types and opens the chosen item's day view. Each text
 * change replaces mItems and builds a new FoodListAdapter over it. The list comes from
 * FoodItem.findByFoodName once the text reaches Config.SEARCH_AFTER_CHARS, and is empty below
 * that. The add button opens FoodItemActivity with the typed text, and on success the name it
 * returns is searched again.
 */
package gt.ingros.fatalien;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import gt.ingros.fatalien.db.Config;
import gt.ingros.fatalien.entity.FoodItem;
import gt.ingros.fatalien.services.H;

import java.util.ArrayList;

public class FoodFinderActivity extends BaseActivity implements AdapterView.OnItemClickListener
{
    private EditText mItemSearch;
    private ArrayList<FoodItem> mItems;
    private ListView mListView;
    private FoodListAdapter mAdapter;
    /**
     * Request code that onActivityResult matches to the result from FoodItemActivity.
     */
    private final int CODE_FOOD_ADDING = 20481;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_food_finder);
        this.initHomeToolbar();
        mListView = this.findViewById(R.id.food_list);
        mListView.setOnItemClickListener(this);
        // An empty adapter is set before the text watcher is attached, so mAdapter is already
        // non-null when typing starts.
        resetFoodList();
        mItemSearch = findViewById(R.id.edit_find);

        mItemSearch.addTextChangedListener(new TextWatcher()
        {
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                if (mAdapter != null)
                {
                    // Text shorter than the threshold gives an empty list rather than all items.
                    if (s.length() >= Config.SEARCH_AFTER_CHARS)
                    {
                        fillFoodList(s.toString());
                    } else
                    {
                        resetFoodList();
                    }
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            public void afterTextChanged(Editable editable)
            {
            }
        });

        mItemSearch.setOnKeyListener(new View.OnKeyListener()
        {
            public boolean onKey(View v, int keyCode, KeyEvent event)
            {
                // Enter only hides the soft keyboard. Returning true consumes the key so the field
                // never receives it, and other keys fall through.
                if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                        (keyCode == KeyEvent.KEYCODE_ENTER))
                {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(mItemSearch.getWindowToken(), 0);

                    return true;
                }
                return false;
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == CODE_FOOD_ADDING)
        {
            switch (resultCode)
            {
                case Activity.RESULT_OK:
                    // setText fires the text watcher first. A name at least as long as the
                    // threshold is searched there and again on the next line. A shorter name is
                    // reset by the watcher and then searched here anyway.
                    String foodName = H.getString(data, "NAME");
                    mItemSearch.setText(foodName);
                    fillFoodList(foodName);
                    break;
                case Activity.RESULT_CANCELED:
                    // A cancel clears the list but leaves the typed text in the search field.
                    this.resetFoodList();
                    break;
            }
        }
    }

    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.btn_add_food_items:
                Intent i = new Intent(this, FoodItemActivity.class);
                i.putExtra("VALUE", mItemSearch.getText().toString());
                this.startActivityForResult(i, CODE_FOOD_ADDING);
                break;
        }
    }

    private void resetFoodList()
    {
        mItems = new ArrayList<FoodItem>();
        mAdapter = new FoodListAdapter(this, mItems);
        mListView.setAdapter(mAdapter);
    }

    private void fillFoodList(String foodName)
    {
        mItems = FoodItem.findByFoodName(this.getCurrentUser(), foodName);
        mAdapter = new FoodListAdapter(this, mItems);

        mListView.setAdapter(mAdapter);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        Intent i = new Intent(this, FoodForDayActivity.class);
        // mItems and the adapter are always replaced together, so position indexes the list
        // currently shown.
        i.putExtra("SUB_ITEM_ID", mItems.get(position).get_id());
        this.startActivity(i);
    }

    class FoodListAdapter extends ArrayAdapter<FoodItem>
    {
        public FoodListAdapter(Context context, ArrayList<FoodItem> data)
        {
            super(context, R.layout.list_item_food_home, data);
        }

        /**
         * Reuses a recycled row and the ViewHolder stored in its tag, so findViewById runs only
         * when a row is first inflated.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            ViewHolder holder;

            if (convertView == null)
            {
                holder = new ViewHolder();

                // The row is inflated with no parent, so the root's layout parameters from the XML
                // are not applied.
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_item_food_home, null);
                holder.foodName = convertView.findViewById(R.id.txt_food_name);
                convertView.setTag(holder);
            } else
            {
                holder = (ViewHolder) convertView.getTag();
            }

            FoodItem item = this.getItem(position);
            holder.foodName.setText(item.getFoodName());
            convertView.setTag(holder);

            return convertView;
        }

        class ViewHolder
        {
            TextView foodName;
        }
    }
}
