/*
 * Runs a quiz screen. On creation it fetches questions from the server in the background and
 * builds one label and one radio group per question inside parentLayout, keeping the server's
 * answers in correct_answer. Submitting walks those radio groups in order, scores them against
 * correct_answer, posts the score and answer sheet, and then shows a dialog with the points.
 * Skipping raises a counter kept in shared preferences and, once it reads "3", posts a zero-score
 * "Not Interested" result instead; the tasks and click handlers share qid, totalques, marks and
 * the answer lists as activity fields.
 */
package com.quasavo.parryvaibhav;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.quasavo.parryvaibhav.log.LogConfig;
import com.quasavo.parryvaibhav.util.Props;
import com.quasavo.parryvaibhav.util.UserFunctions;

import java.util.ArrayList;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Questionaire extends AppCompatActivity {
	/**
	 * String form of the skip counter, read from and written back to preferences under
	 * Props.skcount.
	 */
	String skipct;	
	private Context context;
	private LinearLayout parentLayout;
	SharedPreferences.Editor pref_editor;
    private SharedPreferences userPrefer;
    private static final Logger log = LogConfig.getLogger(Questionaire.class);

	private JSONObject register_details;
	/**
	 * Expected answers in the order the questions arrive, so index i lines up with the i-th radio
	 * group added to parentLayout.
	 */
	ArrayList<String> correct_answer;
	/**
	 * Text of each checked option, rebuilt on every submit press in the same order as the radio
	 * groups.
	 */
	ArrayList<String> user_answer;
	/**
	 * Holds the QuizID of the last question parsed, because each parsed question overwrites it;
	 * both result posts send this value.
	 */
	String qid;
	/**
	 * Number of questions as a string, used as the denominator in the score dialog.
	 */
	String totalques;
	int marks=0;
	/**
	 * Set to 1 during a submit press when any question is unanswered, which blocks the upload and
	 * keeps the per-group warning toast from repeating.
	 */
	int send=0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_questionaire);
		userPrefer = getSharedPreferences(Props.USERPREFERENCES,
				Context.MODE_PRIVATE);
		correct_answer = new ArrayList<String>();
		user_answer = new ArrayList<String>();
		context = this;

	
		parentLayout = (LinearLayout) findViewById(R.id.parentLayout);

		marks = 0;

        // Starts the asynchronous fetch; the question views appear only after that task's
        // onPostExecute runs on the UI thread.
        GetQues();
		
		final Button bt = (Button) findViewById(R.id.button);
		Button sk=(Button)findViewById(R.id.skip);
		sk.setOnClickListener(new OnClickListener() {
		
			@Override
			public void onClick(View v) {
				Props.chckskip="false";
      log.debug("questionaire: "+Props.chckskip);
				// A counter that was never saved reads as an empty string.
				skipct=userPrefer.getString(Props.skcount, "");
				Log.d("skipcount",skipct);
				
				// Only an exact "3" triggers the not-interested post, and the screen then stays
				// open until that post is accepted.
				if(skipct.equalsIgnoreCase("3")){
					Log.d("skipcount","skipcount3");
				SendNotInterested();
				}
				else{
					
					// Empty is treated as 1, so the first skip stores "2", the next stores "3",
					// and the skip after that takes the branch above.
					if(skipct.equalsIgnoreCase("")){
						skipct="1";
					}
					
				int a=Integer.parseInt(skipct);
				a=a+1;
				skipct=String.valueOf(a);
				pref_editor=userPrefer.edit();
				pref_editor.putString(Props.skcount, skipct);
				pref_editor.commit();
				Intent showInvoice = new Intent(getApplicationContext(),
						InvEntryActivity.class);
				startActivity(showInvoice);
				finish();
				}
			}
		});
		bt.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
		// Disabled to stop double submission; the unanswered path, the offline path and a failed
		// or rejected upload each turn it back on.
		bt.setEnabled(false);
				send = 0;
				// Answers and marks are reset so a retried press starts from scratch instead of
				// appending to the previous attempt.
				user_answer.clear();
				marks = 0;
				
				// Only RadioGroup children count, since the question TextViews sit between them in
				// parentLayout.
				for (int i = 0; i < parentLayout.getChildCount(); i++) {
					View child = parentLayout.getChildAt(i);

					if (child instanceof RadioGroup) {
						RadioGroup rg = (RadioGroup) child;
						int selectedId = rg.getCheckedRadioButtonId();
						// When a group has nothing checked there is no button to find, so reading
						// its text throws and the catch below records the question as unanswered.
						RadioButton radiochecked = (RadioButton) findViewById(selectedId);
						try {
						Log.e("Radio",radiochecked.getText().toString());
						user_answer.add(radiochecked.getText().toString());
						}
						catch (Exception e) {
							e.printStackTrace();
							if(send==0){
							Toast.makeText(context, "Answer all the Questions!!", Toast.LENGTH_SHORT).show();
							bt.setEnabled(true);
							send=1;
							}
							}
					}
				}

				Log.e("user_answer", String.valueOf(user_answer));
				try {
				// Scores position by position with a case-insensitive text match, e.g. expected
				// [A, B, C] against chosen [a, B, D] gives marks = 2.
				for (int i = 0; i < correct_answer.size(); i++) {
					if (correct_answer.get(i).equalsIgnoreCase(
							user_answer.get(i))) {
						marks = marks+1;
					}
				}
				}catch (Exception e) {
					// fewer answers than questions; scoring stops here
				}
				// Any unanswered group cancels the upload; otherwise marks and user_answer are
				// sent.
				if(send==1){
					Toast.makeText(context, "Answer all the questions!!", Toast.LENGTH_SHORT).show();
					bt.setEnabled(true);
				}
				else{
				SendAnswers();
				}
			}
		});

	}

	private void SendAnswers() {
		// Offline submission re-enables the button so the user can retry.
		if (isOnline(getApplicationContext())) {

			// From Honeycomb on, execute() runs tasks one at a time, so the thread pool is used to
			// let this task run alongside others.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				new ProcessAnswers().executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				new ProcessAnswers().execute();
			}
		} else {
			Toast.makeText(getApplicationContext(),
					"No Intenet Connection found.", Toast.LENGTH_SHORT).show();
			findViewById(R.id.button).setEnabled(true);
		}

	}	private void SendNotInterested() {
		// Unlike SendAnswers there is no button to restore here; offline, the skip press only
		// shows a toast and the counter stays at "3".
		if (isOnline(getApplicationContext())) {

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				new ProcessNotInterested().executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				new ProcessNotInterested().execute();
			}
		} else {
			Toast.makeText(getApplicationContext(),
					"No Intenet Connection found.", Toast.LENGTH_SHORT).show();
		}

	}

	public void alert(String title, String code) {

		final Dialog dialog = new Dialog(Questionaire.this);
		dialog.setContentView(R.layout.alert_order);
		TextView body = (TextView) dialog.findViewById(R.id.body);
		Button ok = (Button) dialog.findViewById(R.id.ok);
		// Points are marks times 100, e.g. 3 correct with totalques "5" reads "3/5" and 300
		// points; the title parameter is not used in the text.
		String msg = "Congratulation. Your score is " + String.valueOf(marks)
				+ "/" + code + ". " + String.valueOf(marks * 100)
				+ " points will be credited with your wallet.";
		body.setText(msg);
		ok.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Closing the dialog opens InvEntryActivity and finishes this screen so it is not
				// returned to.
				Intent showInvoice = new Intent(getApplicationContext(),
						InvEntryActivity.class);
				startActivity(showInvoice);
				finish();

			}
		});
		dialog.show();

	}

	private void GetQues() {
		if (isOnline(getApplicationContext())) {

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				new GetQuestions().executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				new GetQuestions().execute();
			}

		} else {
			Toast.makeText(getApplicationContext(),
					"No Intenet Connection found.", Toast.LENGTH_SHORT).show();
		}

	}

	/**
	 * True as soon as any network reports CONNECTED; a missing service or network list counts as
	 * offline.
	 */
	private boolean isOnline(Context context) {
	    ConnectivityManager cm =
	        (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	    if (cm!=null) {
	    	NetworkInfo[] info = cm.getAllNetworkInfo(); 
	    	if (info != null) {
	    		for (int i = 0; i < info.length; i++) { 
	    			if (info[i].getState() == NetworkInfo.State.CONNECTED)
	    				return true; 
	    		}
	    	}
	        
	    }
	return false;
	}


	/**
	 * Adds no_of_que copies of the same question label and option group; the caller here passes 1,
	 * so each call yields one question.
	 */
	private void createRadioButtons(String[] options, int no_of_que,
			String questions) {

		for (int i = 0; i < no_of_que; i++) {
			// Create question
			TextView question = new TextView(context);
			question.setLayoutParams(new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
			question.setText("Question: " + questions);
			question.setTextColor(Color.BLACK);
			parentLayout.addView(question);

			// Create Radio Group
			RadioGroup radioGroup = new RadioGroup(context);
			radioGroup.setLayoutParams(new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
			parentLayout.addView(radioGroup);

			// Radio Button
			for (int j = 0; j < options.length; j++) {
				RadioButton radioButton = new RadioButton(context);
				radioButton.setLayoutParams(new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT));
				// The option text becomes the button label, and that label is what the submit
				// handler compares against the expected answer.
				radioButton.setText(options[j]);
				radioGroup.addView(radioButton);
			}
		}

	}

	private class GetQuestions extends AsyncTask<String, String, String> {
		private ProgressDialog vDialog;

		private String uid;

		SharedPreferences.Editor pref_editor;

		/**
		 * The user id is read on the UI thread at construction, before the task runs.
		 */
		public GetQuestions() {
		    uid = userPrefer.getString(Props.UID, "");

		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pref_editor = userPrefer.edit();
		}

		@Override
		protected String doInBackground(String... args) {
			// Publishing progress makes onProgressUpdate create and show the loading dialog on the
			// UI thread while the request runs.
			publishProgress("Please Wait...");

				String resultJson = UserFunctions.getQuestions(uid);

			return resultJson;

		}

		@Override
		protected void onPostExecute(String result) {

			try {
				// Expects an object whose Questions array holds entries with Question, QuizID,
				// answer and QOption strings; a missing key ends parsing with a toast, keeping the
				// questions already built.
				JSONObject jsonObject = new JSONObject(result);
				JSONArray questions = jsonObject.getJSONArray("Questions");
				for (int i = 0; i < questions.length(); i++) {
					JSONObject question = questions.getJSONObject(i);
					String ques = question.getString("Question");
					qid = question.getString("QuizID");
					String ans = question.getString("answer");
					String options = question.getString("QOption");
					correct_answer.add(ans);

					// Options are split on commas with no trimming, so "Red, Blue" gives the
					// labels "Red" and " Blue", and the expected answer must match a label
					// including that space.
					String[] ops = options.split(",");

					createRadioButtons(ops, 1, ques);
					// Updated on each pass, so after the loop it equals the array length, e.g. 4
					// questions give "4"; an empty array leaves it unset.
					totalques = String.valueOf(i+1);
				}
				Log.e("correct_answer", String.valueOf(correct_answer));
			} catch (JSONException e) {

				e.printStackTrace();
				Toast.makeText(getApplicationContext(),
						"Please Try again.Check Data Connection ",
						Toast.LENGTH_SHORT).show();
			}

			vDialog.dismiss();
		}

		@Override
		protected void onProgressUpdate(String... text) {
			super.onPreExecute();
			vDialog = new ProgressDialog(Questionaire.this);
			vDialog.setMessage("Getting Questions..");
			vDialog.setIndeterminate(false);
			vDialog.setCancelable(false);
			vDialog.show();

		}

	}

	private class ProcessAnswers extends AsyncTask<String, String, String> {
		private ProgressDialog vDialog;
		private String userId;
		private String deviceId;
		SharedPreferences.Editor pref_editor;

		public ProcessAnswers() {
			userId = userPrefer.getString(Props.SMOB, "");

		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pref_editor = userPrefer.edit();

			vDialog = new ProgressDialog(Questionaire.this);
			vDialog.setMessage("Connecting ...");
			vDialog.setIndeterminate(false);
			vDialog.setCancelable(false);
			vDialog.show();
			vDialog.dismiss();

		}

		@Override
		protected String doInBackground(String... args) {
			publishProgress("Please Wait...");


				String uid = userPrefer.getString(Props.UID, "");

				// Shared activity field rebuilt for each post; the payload carries uid, QuizID,
				// the mark count and the answer list.
				register_details = new JSONObject();
			
				try {
					register_details.put("uid", uid);
					register_details.put("QuizID", qid);
					register_details.put("QZResult", String.valueOf(marks));
					// ArrayList.toString gives a bracketed, comma-separated sheet such as "[Red,
					// Blue]".
					register_details.put("AnsSheet",
							user_answer.toString());
				
				} catch (JSONException e) {
					e.printStackTrace();
				}

				System.out.println("jsonString: "
						+ register_details.toString());

				String resultJson = UserFunctions.addans(register_details
						.toString());
				System.out.println("result: " + resultJson);

				return resultJson;

			
		
		}

		@Override
		protected void onPostExecute(String result) {
			try {
				// Only a body that trims to exactly "true" counts as accepted; a null result
				// throws and lands in the catch, which re-enables the button.
				if (result.trim().equals("true")) {
					Toast.makeText(getApplicationContext(),
							"Submitted Sucessfully", Toast.LENGTH_SHORT).show();
					vDialog.dismiss();
					// Passes the question count as the dialog's denominator.
					alert("", totalques);

				} else {
					Toast.makeText(getApplicationContext(),
							"Failed to submit" + result, Toast.LENGTH_SHORT)
							.show();
					findViewById(R.id.button).setEnabled(true);

				}

			} catch (Exception e) {
				Toast.makeText(getApplicationContext(),
						"Please Try again.Check Data Connection ",
						Toast.LENGTH_SHORT).show();
				findViewById(R.id.button).setEnabled(true);
			}
			vDialog.dismiss();
		}

		@Override
		protected void onProgressUpdate(String... text) {
			super.onPreExecute();
			vDialog = new ProgressDialog(Questionaire.this);
			vDialog.setMessage("submitting...");
			vDialog.setIndeterminate(false);
			vDialog.setCancelable(false);
			vDialog.show();
		}
	}private class ProcessNotInterested extends AsyncTask<String, String, String> {
		/**
		 * Same request flow as ProcessAnswers, but it posts a fixed zero score and a "Not
		 * Interested" sheet for the current qid.
		 */
		private ProgressDialog vDialog;
		private String userId;
		private String deviceId;
		SharedPreferences.Editor pref_editor;

		public ProcessNotInterested() {
			userId = userPrefer.getString(Props.SMOB, "");

		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pref_editor = userPrefer.edit();

			vDialog = new ProgressDialog(Questionaire.this);
			vDialog.setMessage("Connecting ...");
			vDialog.setIndeterminate(false);
			vDialog.setCancelable(false);
			vDialog.show();
			vDialog.dismiss();

		}

		@Override
		protected String doInBackground(String... args) {
			publishProgress("Please Wait...");


				String uid = userPrefer.getString(Props.UID, "");

				register_details = new JSONObject();
			
				try {
					register_details.put("uid", uid);
					register_details.put("QuizID", qid);
					register_details.put("QZResult", "0");
					register_details.put("AnsSheet","Not Interested");
				
				} catch (JSONException e) {
					e.printStackTrace();
				}

				System.out.println("jsonString: "
						+ register_details.toString());

				String resultJson = UserFunctions.addans(register_details
						.toString());
				System.out.println("result: " + resultJson);

				return resultJson;

			
		
		}

		@Override
		protected void onPostExecute(String result) {
			try {
				// On acceptance the skip counter is reset to "0", so the next skip stores "1", and
				// the user is moved on to InvEntryActivity.
				if (result.trim().equals("true")) {
					pref_editor=userPrefer.edit();
					pref_editor.putString(Props.skcount, "0");
					pref_editor.commit();
					
					Intent showInvoice = new Intent(getApplicationContext(),
							InvEntryActivity.class);
					startActivity(showInvoice);
					finish();

				} else {
					Toast.makeText(getApplicationContext(),
							"Failed to submit" + result, Toast.LENGTH_SHORT)
							.show();

				}

			} catch (Exception e) {
				Toast.makeText(getApplicationContext(),
						"Please Try again.Check Data Connection ",
						Toast.LENGTH_SHORT).show();
			}
			vDialog.dismiss();
		}

		@Override
		protected void onProgressUpdate(String... text) {
			super.onPreExecute();
			vDialog = new ProgressDialog(Questionaire.this);
			vDialog.setMessage("submitting...");
			vDialog.setIndeterminate(false);
			vDialog.setCancelable(false);
			vDialog.show();
		}
	}

}
