/*
 * Lets the user pick friends as members of a new circle and then hands the choice to
 * GroupEditActivity. The friend list from FriendManager is sorted, shown through FriendListAdapter
 * and filtered by the search box; each tap flips a per-friend flag in checkedState and keeps
 * originalMembers in step with it. The right button finds the user's own Friend record, fetching
 * it through FriendApi on a background thread when FriendManager lacks it, and opens the edit
 * screen with request code 1. That screen's result either closes this one with the same extras or
 * restores the edited state so the user can keep choosing.
 */
package com.torletro.you.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torletro.U.R;
import com.torletro.you.AppLog;
import com.torletro.you.BaseActivity;
import com.torletro.you.FriendManager;
import com.torletro.you.Globals;
import com.torletro.you.friends.Friend;
import com.torletro.you.friends.FriendApi;
import com.torletro.you.friends.FriendComparator;
import com.torletro.you.utility.UiUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GroupCreateActivity extends BaseActivity {

    
    private TextView titleView;
    View emptyView;
    ListView friendListView;
    private TextView rightButton = null; 
 
    FriendListAdapter adapter;
    /**
     * Friends currently selected, in the order they were tapped; sent as addMembers to the edit
     * screen and replaced by the list that screen returns on cancel.
     */
    List<Friend> originalMembers = new ArrayList<Friend>();//select member 
    
	/**
	 * Only request code 1, the edit screen, is handled. On RESULT_OK its extras are passed on as
	 * this activity's result and it closes; on RESULT_CANCELED the returned members, name, image
	 * and removed ids are taken back so the choice survives going back and forth.
	 */
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 1: {
                if (resultCode == Activity.RESULT_OK) {
                    final Intent intentResult = new Intent();
                    intentResult.putExtras(data != null ? data.getExtras() : null);
                    setResult(Activity.RESULT_OK, intentResult);
                    finish();
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    final Bundle bundle = (data == null) ? null : data.getExtras();
                    if (bundle != null) {
                    	// The whole selection is replaced by the list the edit screen sends back,
                    	// not merged with the current one.
                    	originalMembers = bundle.getParcelableArrayList("originalMembers");
                    	groupName = bundle.getString("name");
                        final long[] deleteMembers = bundle.getLongArray("deleteMembers");
                        String tmpImageItem = bundle.getString("imageItem");
                        // The image is overwritten only when one came back, so an earlier image is
                        // kept otherwise.
                        if( tmpImageItem != null ){
                        	imageItem = tmpImageItem;
                        }
                        // Members removed on the edit screen are unchecked here; for example
                        // deleteMembers {7, 9} sets both ids to false so their rows show as
                        // unselected after the refresh.
                        if (deleteMembers != null) {
		    				for (long id : deleteMembers) {
		    					checkedState.put(id, false);
		    				}
                        }
                        // The refresh runs on the UI thread and is skipped when no adapter exists,
                        // which is the case when FriendManager returned no friend list.
                        getActivity().runOnUiThread(new Runnable(){
                            @Override
                            public void run() {
                            	
                            	if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        });
                    } // Keep data in GroupCreateActivity
                }
                break;
            }

            default:
                break;
        }
	}
	
    @Override
    protected void onStart() {
    	AppLog.info( "GroupCreateActivity", "[onStart]" );
    	super.onStart();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_create);
        
        
        // A missing circleType extra falls back to "Small"; the value is passed on unchanged to
        // the edit screen.
        circleType = getIntent().getStringExtra("circleType");
        if (null == circleType) {
        	circleType = "Small";
        }
        
        initViews();
        initList();
    }
    
    private void initViews() {
        titleView = (TextView)findViewById(R.id.creatGroupTitle);
        
        EditText search = (EditText)findViewById(R.id.SearchEditText);
        search.addTextChangedListener(searchWatcher);
        
    	friendListView = (ListView)findViewById(R.id.CreatGroupFriendMemberListView);
        emptyView = findViewById(R.id.CreatGroupSearchEmptyView);
        scrollTextLayout = (RelativeLayout)findViewById(R.id.AlphabeticScrollTextLayout);
        scrollTextView = (TextView)findViewById(R.id.AlphabeticScrollTextView);

        
        View btn = findViewById(R.id.CreatGroupBackBtn);
        btn.setOnClickListener(backListener);

        rightButton = (TextView)findViewById(R.id.topBarRightImage);
        rightButton.setOnClickListener(rightListener);
        
        titleView.setText(getString(R.string.group_add_member_title));
    }
    
    /**
     * Builds the list only when FriendManager returns a friend list; with none, adapter stays null
     * and the click and search handlers check for that.
     */
    private void initList() {
    	List<Friend> friends = FriendManager.getInstance().getFriends();
        if (friends != null) {
        	// Sorts the returned list in place with FriendComparator before the adapter is built
        	// on it.
        	Collections.sort(friends, new FriendComparator());
        	
	        adapter = new FriendListAdapter(this, getActivity(), R.layout.view_item_firend_group_create, friends);
	
			// Preselects ids arriving in listMembers, but only ids already present as keys in
			// checkedState are set; any other id is ignored rather than added.
			final ArrayList<Long> listMembers = (ArrayList<Long>) getIntent().getSerializableExtra("listMembers");
	    	if (listMembers != null) {
	    		for (Long id : listMembers) {
	    			if (checkedState.containsKey(id)) {
	    				checkedState.put(id, true);
	    			}
	    		}
	    	}
	        // An incoming originalMembers list replaces the empty default selection.
	        final ArrayList<Friend> mOriginalMembers = (ArrayList<Friend>)getIntent().<Friend>getParcelableArrayListExtra("originalMembers");
	        if (mOriginalMembers != null) {
	    		originalMembers = mOriginalMembers;        	
	        }
	
	        friendListView.setAdapter(adapter);
	        friendListView.setOnItemClickListener(itemClickListener);
	        friendListView.setOnScrollListener(scrollListener);
        }
    }
    final Activity getActivity() { return this; }
	
	private String groupName;
	private String imageItem; 
	private String circleType;
	
    /**
     * Selection flag keyed by friend userId; the item click handler reads and flips it, and
     * onActivityResult clears ids removed on the edit screen.
     */
    Map<Long, Boolean> checkedState = new HashMap<Long, Boolean>();
    
    View scrollTextLayout;
    TextView scrollTextView;
    /**
     * Hides the soft keyboard, then closes without setting any result.
     */
    private View.OnClickListener backListener = new View.OnClickListener() {
        public void onClick(View v) {
        	
        	UiUtils.setKeyboardVisible(getActivity(), false);
        	GroupCreateActivity.this.finish();
        }
    };
    
    /**
     * Looks up the user's own Friend by the registered user id as text; when FriendManager has it
     * the edit screen opens at once, otherwise createGroup fetches it first.
     */
    private View.OnClickListener rightListener = new View.OnClickListener() {
    	@Override
        public void onClick(View v) {
	        UiUtils.setKeyboardVisible(getActivity(), false);
	        
	        Friend self = FriendManager.getInstance().getFriend(String.valueOf(Globals.getInstance().getRegisteredUserId()));
	        if (self == null) {
	        	createGroup();
	        } else {
	        	startGroupEdit(self);
	        }
		}
	};
    
    /**
     * Flips the tapped friend's flag and adds or removes that friend from originalMembers to
     * match, with contains checks so the list holds no duplicates; only the tapped row's checkbox
     * is updated, through its holder, instead of redrawing the list.
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			if (adapter == null) return;
			
			FriendItemHolder holder = (FriendItemHolder)view.getTag();
			// position indexes the adapter's current rows, which the search filter may have
			// narrowed, so the friend is read from the adapter.
			Long friendId = adapter.getFriend(position).userId;
			boolean nextState = !checkedState.get(friendId);
    		if(!nextState){
				if(originalMembers.contains(adapter.getFriend(position))){
					originalMembers.remove(adapter.getFriend(position));		    			
				}
    		}else{
         		if (!originalMembers.contains(adapter.getFriend(position))) {
    				originalMembers.add(adapter.getFriend(position));		    			
    			}
    		}
			checkedState.put(friendId, nextState);
			holder.checkBox.setChecked(nextState);
		}
	};

	/**
	 * Copies the selection into addMembers, adds the given friend if it is not already there, and
	 * makes that friend the only admin. For a selection [A, B] and the user S, addMembers becomes
	 * [A, B, S] and addAdmins [S]; name, circle type, a new-group flag and any image travel in the
	 * same bundle.
	 */
	final void startGroupEdit(Friend friend) {
    	final Bundle bundle = new Bundle();
    	
    	ArrayList<Friend> addAdmins = new ArrayList<Friend>(1);
    	ArrayList<Friend>  addMembers = new ArrayList<Friend>(originalMembers.size());
    	addMembers.addAll(originalMembers);
    	
    	if (!addMembers.contains(friend))
    		addMembers.add(friend);
    	addAdmins.add(friend);
    	bundle.putParcelableArrayList("addAdmins", addAdmins);
    	bundle.putParcelableArrayList("addMembers", addMembers);
		bundle.putString("name", groupName);
		bundle.putString("circleType", circleType);
		bundle.putBoolean("INTENT_IS_NEW_GROUP", true);
        
        final Activity act = getActivity();
        final Intent intent;
        
        intent = new Intent(act,  GroupEditActivity.class);
        
    	if (imageItem != null) {
    		bundle.putString("imageItem", imageItem );
    	}
    	
    	intent.putExtras(bundle);
        // Request code 1 is the one case handled in onActivityResult.
        startActivityForResult(intent, 1);
    }
	
	/**
	 * Shows a modal loading dialog, then on a new thread queries the user's own Friend record,
	 * stores it in FriendManager, closes the dialog and, when the query returned a record, opens
	 * the edit screen with it; a null result just closes the dialog.
	 */
	final void createGroup() {
        final ProgressDialog progressBar = ProgressDialog.show(getActivity(),"", getString(R.string.loading), true);
    	Thread thread = new Thread(new Runnable(){
            @Override
            public void run() {
            	Friend future = new FriendApi().queryFriend(String.valueOf(Globals.getInstance().getRegisteredUserId()));
            	FriendManager.getInstance().addFriend(future);
            	if(progressBar != null){
            		progressBar.dismiss();                 		
            	}
            	if (future != null) {
            		startGroupEdit(future);                 		
            	}
            }
        });
        thread.start();
    }
	
    /**
     * Each text change refilters the adapter with the whole current text of the search box.
     */
    private TextWatcher searchWatcher = new TextWatcher() {
    	@Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
    		if (adapter != null) {
    			adapter.getFilter().filter(s.toString());
    		}
		}
    	@Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}
    	@Override
    	public void afterTextChanged(Editable s) {
		}
	};
	
	/**
	 * Shows the first letter of the top visible friend in an overlay while the list is dragged and
	 * hides it when scrolling stops. scrolling, firstVisible and currentLetter make the letter
	 * recomputed only when the top row changes and redrawn only when the letter changes.
	 */
	private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
		private boolean scrolling = false;
		private int firstVisible = -1;
		private String currentLetter = null;

		@Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
			if (scrollState  == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
				scrolling = false;
				hideScrollText();
			} else if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
				UiUtils.setKeyboardVisible(getActivity(), false);
				scrolling = true;
				resetScrollState();
			}
		}

		@Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        	if (scrolling) {
		    	int firstVisibleTmp = friendListView.getFirstVisiblePosition();
		    	if (firstVisible != firstVisibleTmp) {
		    		firstVisible = firstVisibleTmp;
		    		updateLetter();
		    	}
        	}
    	}
		
		// Takes the first Unicode code point rather than the first char, so a name starting
		// outside the Basic Multilingual Plane keeps both halves of its surrogate pair; an empty
		// name gives an empty string.
		private String letterOf(String s) {
			if (s.length() <= 0)
				return "";
			return String.valueOf(Character.toChars(s.codePointAt(0)));
			
		}
		
		// Resetting sets firstVisible back to -1, so the next onScroll calls updateLetter once
		// more even for the same row; updateLetter stores currentLetter again right after this
		// call.
		private void showScrollText() {
  			if (scrollTextLayout != null && !scrollTextLayout.isShown()) {
    			scrollTextLayout.setVisibility(View.VISIBLE);
    		}
			resetScrollState();
		}
		private void hideScrollText() {
	  		if (scrollTextLayout != null && scrollTextLayout.isShown()) {
    			scrollTextLayout.setVisibility(View.INVISIBLE);
    		}
			resetScrollState();
		}
		private void resetScrollState() {
			firstVisible = -1;
			currentLetter = null;
		}
		
    	// Reads the friend at the first visible position; when no letter is shown yet or its first
    	// letter differs, the overlay text is changed and made visible, and a null friend leaves
    	// the overlay as it is.
    	private void updateLetter() {
    		String nameOfFirstFriend = null;
    		int position = friendListView.getFirstVisiblePosition();
    		Friend friend = adapter.getItem(position);
    		if (friend != null) {
    			nameOfFirstFriend = friend.getDisplayName();
    		} else {
    			return;
    		}
    		
	    	if (scrollTextView != null) {
    			String letterOfFirstFriend = letterOf(nameOfFirstFriend);
    			if (currentLetter == null || !letterOfFirstFriend.equals(currentLetter)) {
	    			scrollTextView.setText(letterOfFirstFriend);
	    			showScrollText();
	    			currentLetter = letterOfFirstFriend;
    			}
    		}
    	}

	};
}
