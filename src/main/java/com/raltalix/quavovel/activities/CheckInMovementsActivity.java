/*
 * Lets the user choose check-in or check-out as the current movement direction. onCreate keeps the
 * filter from the launching intent and finds the session whose id is stored in Preferences.
 * Picking a row stores the direction in Preferences and returns RESULT_OK with the filter and,
 * when known, the session name.
 */
package com.raltalix.quavovel.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.raltalix.quavovel.Preferences;
import com.raltalix.quavovel.R;
import com.raltalix.quavovel.domain.models.SessioneCheckin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CheckInMovementsActivity extends OptionsActivity {

	private String filter;
	private SessioneCheckin checkInSession;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		filter = getIntent().getStringExtra("CHECK_IN_FILTER");
		
		// If no session matches the stored id, checkInSession stays null and the result omits the
		// session name.
		long checkInSessionId = Preferences.instance(this).checkInSessionId();
	     
	    for (SessioneCheckin session : getApplicationData().getSessioniCheckin()) {
	      if (checkInSessionId == session.getId()) {
	        checkInSession = session;
	        break;
	      }
	    }
		
	}

	/**
	 * Two fixed rows; the "case" value, 1 for check-in and 2 for check-out, is what the click
	 * listener reads back.
	 */
	protected List<Map<String, Object>> getData() {
	    Map<String, Object> m1 = new HashMap<String, Object>();
	    m1.put("descrizione", "CHECK-IN");
	    m1.put("icon-fa", R.string.fa_sign_in);
	    m1.put("case", 1);
	    
	    List<Map<String, Object>> crediti = new ArrayList<Map<String, Object>>();
			
	    crediti.add(m1);

	    Map<String, Object> m2 = new HashMap<String, Object>();
	    m2.put("descrizione", "CHECK-OUT");
	    m2.put("icon-fa", R.string.fa_sign_out);
	    m2.put("case", 2);
		
	    crediti.add(m2);
	    
	    return crediti;
	}	

	@Override
	protected AdapterView.OnItemClickListener getOnItemClickListener() {
		return new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				
				// Any other case leaves the preference unchanged but still finishes with
				// RESULT_OK.
				int c = (Integer) ((Map<String, Object>) parent.getItemAtPosition(position)).get("case");
				switch (c) {
					case 1:
						Preferences.instance(CheckInMovementsActivity.this).isCheckInMovement(true);
						break;
					case 2:
						Preferences.instance(CheckInMovementsActivity.this).isCheckInMovement(false);
						break;
					default:
						break;
				}
				
				Intent intent = new Intent();
				intent.putExtra("CHECK_IN_FILTER", filter);
				// The session name is added only when it is not empty.
				if (checkInSession!=null && !checkInSession.getNome().isEmpty())
					intent.putExtra("CHECK_IN_SESSION_NAME", checkInSession.getNome());
				
				setResult(RESULT_OK, intent);
				
				finish();
				
			}
		};
	}
}
