/*
 * Shows one page per year of volunteer hours, fetched per person and per month from a web server,
 * and lets the user share the current year's table as a text or CSV file. The activity reads the
 * user and server details from its launching intent into static fields. Each pager page creates a
 * fragment whose AsyncTask requests all twelve months and merges the rows into one list per
 * person. When the task succeeds, it stores that list in the drawing view and in the static map
 * under the page's section number, which is where the share menu later reads it. The static index
 * links the pager position, the fragment sections and the saved preference.
 */
package gian.volontariato.VolontariaMente;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Toast;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.TimeZone;

@SuppressWarnings("unused")
public class ReportingList extends AppCompatActivity {

	/**
	 * Builds the fragments for the pager. It is created once in onCreate and set as the pager's
	 * only adapter.
	 */
	private SectionsPagerAdapter mSectionsPagerAdapter;

	/**
	 * The {@link ViewPager} that will host the section contents.
	 */
	private ViewPager mViewPager;
	/**
	 * Static so the nested static fragment can pass the toolbar to its drawing view without a
	 * reference to the activity.
	 */
	static Toolbar toolbar;
	/**
	 * Base context saved in onCreate. Toasts from the background task and FileProvider URIs use it
	 * after the activity has been created.
	 */
	static Context context;
	/**
	 * Results per page, keyed by section number (pager position minus one). Each successful task
	 * replaces its page's entry, and the share menu looks up the current page here, so a page that
	 * has not finished loading has nothing to export.
	 */
	static HashMap<Integer,List<TotalHoursInYear>> map = new HashMap<Integer, List<TotalHoursInYear> >();
	private static long logged_in;
	private static String nickname;
	/**
	 * Copied from the launching intent in onCreate and passed to every fragment's drawing view on
	 * resume; livello also decides whether text sharing is enabled.
	 */
	private static int id, livello ;
	private static final int EDIT_VOLUNTEER_DIALOG = 1;
	private static final int CREATE_VOLUNTEER_DIALOG = 2;
	/**
	 * The script name is appended directly to this value, so it must already end with the path
	 * separator.
	 */
	static private String serverAddress = "";
	static String connection_error;
	static final int MIN_LEVEL_FOR_READING = 30;
	/**
	 * Attempts per month, not retries after the first: with i starting at 0, the loop condition
	 * i++<2 allows exactly two tries.
	 */
	static final int MAX_RETRY = 2;
	/**
	 * -1 means no position has been chosen in this process yet. The activity writes the pager
	 * position here, the fragments write their section number and the menu writes the current item
	 * minus one, so its meaning depends on which of these ran last.
	 */
	static int index = -1;
	/**
	 * Shared base date that every page offset is added to. Each user reads a clone or resets it
	 * first, so it stays on the base date.
	 */
	static Calendar rightNow = new GregorianCalendar();
	/**
	 * Section 500 is the base year, so position 0 (section -1) is 501 years earlier and position
	 * 999 (section 998) is 498 years later.
	 */
	static final int NUMBER_OF_PAGES = 1000;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_calendar);

		// Lets the screen turn off normally while this list is shown.
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		String versionName;
		try {
			PackageInfo pInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
			versionName = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// Fallback title suffix, used when the package lookup fails.
			versionName = "x.x";
			String message = e.getMessage();
			Log.v("activity create",message);
		}
		this.setTitle(this.getResources().getString(R.string.app_name)+" "+versionName);
		
		// Must be set before any fragment task finishes, because onPostExecute shows its toast
		// with this context.
		context = getBaseContext();
		Intent intent=getIntent();
		// All of these extras must be read before the fragments resume, since
		// PlaceholderFragment.onResume copies them into each drawing view.
		logged_in=intent.getLongExtra("logged_in", 0);
		livello=intent.getIntExtra("livello", 0);
		id = intent.getIntExtra("id",0);
		nickname = intent.getStringExtra("nickname");
		// getStringExtra returns null when the extra is absent, and the address is then built on a
		// null prefix.
		serverAddress = intent.getStringExtra("serverAddress");

		toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        AppBarLayout.LayoutParams params = (AppBarLayout.LayoutParams) toolbar.getLayoutParams();
        // clear all scroll flags here
        params.setScrollFlags(0);

		// Create the adapter that will return a fragment for each page.
		mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

		// Set up the ViewPager with the sections adapter.
		mViewPager = (ViewPager) findViewById(R.id.container);
		mViewPager.setAdapter(mSectionsPagerAdapter);
		// The pager does not restore its own position with the view hierarchy. onResume restores
		// it from the saved index instead.
		mViewPager.setSaveFromParentEnabled(false);

		FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
		fab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Jumps to the page for the current year. Example: three years after the base year
				// gives position 3 + 501 = 504, section 503, offset 3 from section 500, so the
				// fragment shows the base year plus three.
				rightNow.set(2017, 8, 1);
    			Calendar anchorDate = Calendar.getInstance(TimeZone.getDefault());	// anchor date is now
				int monthNow = anchorDate.get(Calendar.MONTH);
				int yearNow = anchorDate.get(Calendar.YEAR);
				int monthThen = rightNow.get(Calendar.MONTH);
				int yearThen = rightNow.get(Calendar.YEAR);
    			int extra_years = yearNow-yearThen;

    			index = (extra_years)*1 + 501; // 1 settembre 2017
				mViewPager.setCurrentItem(index);
			}
		});

		connection_error = getString(R.string.connection_error);
	}

	@Override
	protected void onPause() {
		super.onPause();
        // Always call the superclass method first

        index = mViewPager.getCurrentItem();	// index non è più un valore di default se entro in questa activity
		// Saves the position so that returning to the activity reopens the same page.
		SaveState();
	}

	@Override
	public void onResume() {
		super.onResume();
        // Always call the superclass method first

		String versionName;
		try {
			PackageInfo pInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
			versionName = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			versionName = "x.x";
			String message = e.getMessage();
			Log.v("activity create",message);
		}
		this.setTitle(this.getResources().getString(R.string.app_name)+" "+versionName);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		AppBarLayout.LayoutParams params = (AppBarLayout.LayoutParams) toolbar.getLayoutParams();
		// clear all scroll flags here
		params.setScrollFlags(0);

		// Same default position as the button: years since the base year plus 501.
		rightNow.set(2017, 8, 1);
    	Calendar anchorDate = Calendar.getInstance(TimeZone.getDefault());	// anchor date is now
		int monthNow = anchorDate.get(Calendar.MONTH);
		int yearNow = anchorDate.get(Calendar.YEAR);
		int monthThen = rightNow.get(Calendar.MONTH);
		int yearThen = rightNow.get(Calendar.YEAR);
    	int extra_years = yearNow-yearThen;

		// The static index is still -1 only on the first resume in this process. After that the
		// value in preferences takes over, because a fragment may have overwritten the static
		// index with its section number.
		if(index == -1) {
			index = (extra_years)*1 + 501; // 1 settembre 2017
		}
		else {
			retrieveState();
		}
		// retrieveState returns -1 when nothing has been saved, so the page falls back to the
		// current year.
		if(index == -1) {
			index = extra_years*1 + 501; // 1 settembre 2017
		}
		mViewPager.setCurrentItem(index);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}

	public void SaveState() {
		// Uses the same preference file and key that retrieveState reads. commit writes
		// synchronously before onPause returns.
		SharedPreferences sharedPref = this.getSharedPreferences("VolontariaMente", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putInt("yearIndex", index);
		editor.commit();
	}

 	public void retrieveState() {
		SharedPreferences sharedPref = this.getSharedPreferences("VolontariaMente", Context.MODE_PRIVATE);
		index = sharedPref.getInt("yearIndex", -1);
	}

	@Override
	public boolean onSupportNavigateUp() {
		onBackPressed();
		return true;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.reporting_list_menu, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem hideItem = menu.findItem(R.id.share_txt_file);
		// Only the text export depends on the level; the CSV item is left as the menu resource
		// defines it.
		if(livello >= 20) {
			hideItem.setEnabled(true);
		}
		else {
			hideItem.setEnabled(false);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
			case R.id.share_txt_file:
                {
				final FileWriter fileWriter;
				String header = "          ";
				int k;
				final String[] meseStr = getResources().getStringArray(R.array.mesi);
				// Converts the pager position into the section number, which is the key the
				// fragment's task uses to store its list in map.
				index = mViewPager.getCurrentItem()-1;
				int extra_years = index-500;
				// The year is added to a copy of the base date, so the shared base that new pages
				// count from stays on 2017. Calendar months are zero-based, so 8 is September.
				rightNow.set(2017, 8, 1);
				Calendar then = (Calendar) rightNow.clone();
        		then.add(Calendar.YEAR, extra_years);
				int yearNow = then.get(Calendar.YEAR);
				String yearNumberStr = Integer.toString(yearNow);
				// Both exports write into the app's external files directory under the same folder
				// name, one file per year, and each export overwrites the file from the previous
				// one.
				File directory = new File(this.getExternalFilesDir(null), "SavedImages");
				if (!directory.exists()) {
					directory.mkdir();
				}
				File reportFile = new File(directory, yearNumberStr+".txt");
				try {
					fileWriter = new FileWriter(reportFile);
					// Null when this page's task has not succeeded yet.
					List<TotalHoursInYear> totalHoursList = map.get(index);
					if (totalHoursList == null) {
						fileWriter.close(); // nothing to share: no file left open or behind
						reportFile.delete();
						return super.onOptionsItemSelected(item);
					}
					ListIterator<TotalHoursInYear> tl = totalHoursList.listIterator();
					// Layout: a year row, a header row of twelve month names plus the total label,
					// then one row per person and a final totals row. Every row ends in CRLF and
					// columns are separated by tabs.
					String text="          \t"+Integer.toString(yearNow)+"\r\n";
					for(k=0; k<12; k++)
						header = header + String.format("\t%s",meseStr[k]);
					header = header + String.format("\t%s",getResources().getString(R.string.totale));
					text = text + header + "\r\n";
					float monthHours[] = new float[12];
					for(k=0; k<12; k++)
						monthHours[k] = 0;
					while(tl.hasNext()) {
						TotalHoursInYear shiftInYear = tl.next();
						String name = shiftInYear.GetName();
						// Pads names shorter than ten characters with spaces so the first column
						// lines up with the ten-space header. Longer names are kept whole.
						while(name.length()<10)
							name = name + " ";
						float total = 0;
						for(k=0; k<12; k++) {
							name += String.format("\t%.1f", shiftInYear.GetHours(k));
							total += shiftInYear.GetHours(k);
							monthHours[k] += shiftInYear.GetHours(k);
						}
						name += String.format("\t%.1f\r\n", total);
						text += name;
					}
					String name = getResources().getString(R.string.totale);
					// The totals row sums each month across all people. Example: one person with
					// 2.5 and another with 1.0 in the same month gives 3.5 in that column, and 3.5
					// is added to the grand total.
					while(name.length()<10)
						name = name + " ";
					float total = 0;
					for(k=0; k<12; k++) {
						name += String.format("\t%.1f", monthHours[k]);
						total += monthHours[k];
					}
					name += String.format("\t%.1f\r\n", total);
					text += name;
					fileWriter.append(text);
					fileWriter.flush();
					fileWriter.close();
					}
			  	catch(Exception e) {
			  		e.printStackTrace();
			  	}
				if (reportFile.exists()) {
			  	    // Create the new Intent using the 'Send' action.
					if(new File(reportFile.getAbsolutePath()).exists()) {
				  		// share file
					    Intent share = new Intent(Intent.ACTION_SEND);

						// The authority must match a provider declared for this package, and the
						// file must lie in one of its configured paths, or getUriForFile throws.
						Uri fileUri = FileProvider.getUriForFile(context, context.getPackageName()+".MyFileProvider", new File(directory,yearNumberStr+".txt"));

					    // Set the MIME type
					    share.setType("text/plain");
					    // Add the URI to the Intent.
					    share.putExtra(Intent.EXTRA_STREAM, fileUri);
                        // Lets the receiving app read the content URI without any storage
                        // permission.
                        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

					    // Start the Intent.
					    startActivity(share);
				  	}
				}
		}
			break;
		case R.id.share_csv_file:
		{
			final FileWriter fileWriter;
			String header = "";
			int k;
			// The column separator comes from a string resource, so it can differ between locales.
			final String separator = this.getResources().getString(R.string.separatore);
			final String[] meseStr = getResources().getStringArray(R.array.mesi);
			index = mViewPager.getCurrentItem()-1;
			int extra_years = index-500;
			rightNow.set(2017, 8, 1);
			Calendar then = (Calendar) rightNow.clone();
    		then.add(Calendar.YEAR, extra_years);
			int yearNow = then.get(Calendar.YEAR);
			String yearNumberStr = Integer.toString(yearNow);
			File directory = new File(this.getExternalFilesDir(null), "SavedImages");
	
			if (!directory.exists()) {
				directory.mkdir();
			}
			File reportFile = new File(directory, yearNumberStr+".csv");
			try {
				fileWriter = new FileWriter(reportFile);			
				List<TotalHoursInYear> totalHoursList = map.get(index);
				
				if (totalHoursList == null) {
					fileWriter.close(); // nothing to share: no file left open or behind
					reportFile.delete();
					return super.onOptionsItemSelected(item);
				}
				ListIterator<TotalHoursInYear> tl = totalHoursList.listIterator();
				// Same layout as the text export but with the resource separator between cells.
				// Names are not padded, and the first cell of the year row and header row is left
				// empty.
				String text=separator+Integer.toString(yearNow)+"\r\n";
				for(k=0; k<12; k++)
					header += String.format(separator+"%s",meseStr[k]);
				header = header + String.format(separator+"%s",getResources().getString(R.string.totale));
				text = text + header + "\r\n";
				float monthHours[] = new float[12];
				for(k=0; k<12; k++)
					monthHours[k] = 0;						
				while(tl.hasNext()) {
					TotalHoursInYear shiftInYear = tl.next();
					String name = shiftInYear.GetName();
					float total = 0;
					for(k=0; k<12; k++) {
						name += String.format(separator+"%.1f", shiftInYear.GetHours(k));
						total += shiftInYear.GetHours(k);
						monthHours[k] += shiftInYear.GetHours(k);
					}
					name += String.format(separator+"%.1f\r\n", total);
					text += name;
				}
				
				String name = getResources().getString(R.string.totale);
				float total = 0;
				for(k=0; k<12; k++) {
					name += String.format(separator+"%.1f", monthHours[k]);
					total += monthHours[k];							
				}
				name += String.format(separator+"%.1f\r\n", total);
				text += name;
				fileWriter.append(text);
				fileWriter.flush();
				fileWriter.close();
				}
				catch(Exception e) {
					String msg = e.getMessage();
					Log.e("Volontari@Mente", msg);
				}
	
			
			// A file is shared only when it still exists. It is deleted above when no data was
			// loaded.
			if (reportFile.exists()) {
		  	    // Create the new Intent using the 'Send' action.
				if(new File(reportFile.getAbsolutePath()).exists()) {
				  		// share file
					    Intent share = new Intent(Intent.ACTION_SEND);

					  // Must use the same authority as the text export.
					  Uri fileUri = FileProvider.getUriForFile(context, context.getPackageName()+".MyFileProvider", new File(directory,yearNumberStr+".csv"));

					    // Set the MIME type
					    share.setType("text/csv");
					    // Add the URI to the Intent.
					    share.putExtra(Intent.EXTRA_STREAM, fileUri);
                        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

					    // Start the Intent.
					    startActivity(share);
			  	}
			}

         }
		 break;
		 default:
		}
        return super.onOptionsItemSelected(item);
    
	}

	@Override
	public Dialog onCreateDialog(int id) {
        return null;
	}

	@Override
    protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
		switch (id) {
			case EDIT_VOLUNTEER_DIALOG:
        	break;
        case CREATE_VOLUNTEER_DIALOG:
        	break;
        default:
    	}
    }

	
	/**
	 * A {@link FragmentStatePagerAdapter} that returns a fragment corresponding to
	 * one of the sections/tabs/pages.
	 */
	public class SectionsPagerAdapter extends FragmentStatePagerAdapter {

		public SectionsPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		/**
		 * Position p becomes section p-1, so position 501 maps to section 500, the base year.
		 */
		@Override
		public Fragment getItem(int position) {
			// getItem is called to instantiate the fragment for the given page.
			// Return a PlaceholderFragment (defined as a static inner class below).
			return PlaceholderFragment.newInstance(position-1);
		}

        @Override
        public int getCount() {
            // A fixed count of pages, used in place of an open-ended year range.
            return NUMBER_OF_PAGES;
        }

		@Override
		public int getItemPosition(Object object) {
			// Makes notifyDataSetChanged rebuild every page instead of keeping the existing
			// fragments.
			return POSITION_NONE;
		}

        @Override
        public CharSequence getPageTitle(int position) {
            return null;
        }

	}

	/**
	 * A placeholder fragment containing a simple view.
	 */
	public static class PlaceholderFragment extends Fragment {
		/**
		 * The fragment argument representing the section number for a
		 * fragment.
		 */
		private static final String SECTION_NUMBER = "section_number";
		/**
		 * Created in onCreateView and filled with state in onResume. It draws whatever its map
		 * holds for its index.
		 */
		ReportingDrawingView rootView;
		int month, year;
		private ShiftsInYearTask mShiftsInYearTask = null;

		public PlaceholderFragment() {
		}

		/**
		 * Returns a new instance of this fragment for the given section
		 * number.
		 */
		@SuppressWarnings("deprecation")
		public static PlaceholderFragment newInstance(int sectionNumber) {
			// Only the section number goes into the arguments. Everything else is read from the
			// activity's static fields when the fragment resumes.
			PlaceholderFragment fragment = new PlaceholderFragment();
			Bundle args = new Bundle();
			args.putInt(SECTION_NUMBER, sectionNumber);
			fragment.setArguments(args);
			return fragment;
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			rootView = new ReportingDrawingView(getContext());
			return rootView;
		}

		@Override
        public void onResume() {
            super.onResume();
            // Always call the superclass method first
            index = getArguments().getInt(SECTION_NUMBER);
			// The static index was set to this fragment's section number just above. The view gets
			// that number, which is also the key used to store its data.
			rootView.index = index;
			rootView.toolbar = toolbar;
			// A clone, so changes made through the view do not move the shared base date.
			rootView.rightNow = (Calendar)rightNow.clone();
			rootView.logged_in = logged_in;
			rootView.livello = livello;
			rootView.id = id;
			rootView.nickname = nickname;
            rootView.connectionError = getString(R.string.connection_error);
	
			// Example: section 503 gives an offset of 3, so year is the base year plus 3. month
			// always comes out as the base date's month.
			int extra_years = index-500;
			Calendar calendar = (Calendar)rightNow.clone();
        	calendar.add(Calendar.YEAR, extra_years);
			month = calendar.get(Calendar.MONTH);
			year = calendar.get(Calendar.YEAR);

            rootView.month = month;
			rootView.year = year;
			rootView.serverAddress = serverAddress;
			Bundle bundle = new Bundle();
			bundle.putLong("user", logged_in);
			bundle.putInt("month", month);
			bundle.putInt("year", year);
			bundle.putInt("index",index);
			// A new task on every resume, so returning to a page fetches its year again and
			// replaces its map entry.
			mShiftsInYearTask = new ShiftsInYearTask();
			mShiftsInYearTask.execute(bundle);
			// Draws at once with whatever the view already holds. onPostExecute redraws when the
			// data arrives.
			rootView.invalidate();
        }
	
        /**
         * Fetches the twelve months in order on a background thread and merges them into list2,
         * one TotalHoursInYear per person. It hands the result back on the main thread through
         * onPostExecute.
         */
        public class ShiftsInYearTask extends AsyncTask<Bundle, Void, Boolean> {
            String response = "";
            List<TotalHoursInYear> list2 = new ArrayList<TotalHoursInYear>();
            /**
             * The section number to store results under. It is the task's own copy, so later
             * changes to the activity's static index do not affect it.
             */
            int index = -1;

            ShiftsInYearTask() {
            }

            @Override
            protected Boolean doInBackground(Bundle... params) {
            	int i=0;
            	Boolean connection_OK = false;

                long user = params[0].getLong("user");
                int month = params[0].getInt("month");
                int year = params[0].getInt("year");
                index = params[0].getInt("index");
	int mese;
	String eoln = "<br>";
	// If any month fails after its tries, or its reply lacks the success marker, the loop stops
	// and the whole year is reported as failed. Months already merged are then dropped.
	for(mese=1; mese<13; mese++) {
                i = 0;	// retries are counted per month
                response = "";	// each month is fetched anew, whatever January's reply left after its rows
                // An exception leaves response empty, so each failed attempt, including a non-200
                // status, counts as one of the MAX_RETRY tries.
                while (response.isEmpty() && i++<MAX_RETRY) {
                    try {
				// Only the month and year vary; the month parameter runs from 1 to 12.
				String address = serverAddress+"list_hours_in_month.php?user="+user+"&month="+mese+"&year="+year;
                     	// Spaces are the only characters encoded. Any other reserved character in
                     	// the address or user value is sent as is.
                     	URL url = new URL(address.replace(" ", "%20"));
                        response = shifts(url);
					   	Log.i("Volontari@Mente", "response="+response);
                    }
                    catch (MalformedURLException e) {
                        // handle error
                        String msg = e.getMessage() != null? e.getMessage() : "MalformedURLException";
                        Log.e("Volontari@Mente", msg);
                    }
                    catch (IOException e) {
                        // handle error
                        String msg = e.getMessage() != null? e.getMessage() : "IOException";
                        Log.e("Volontari@Mente", msg);
                    }
                    catch (Exception ex) {
                        // handle exception
                        String msg = ex.getMessage() != null? ex.getMessage() : "Exception";
                        Log.e("Volontari@Mente", msg);
                    }
                }
                if(response.isEmpty()) {
                    connection_OK = false;
                    break;
                }
                else if(!response.contains("nessun errore")) {
                    // A non-empty reply without the marker is kept in response, and onPostExecute
                    // shows it to the user.
                    connection_OK = false;
                    break;
                }
                else {
                    connection_OK = true;
                }

				// Drops the status segment up to the first <br>. The rest is name and hours pairs,
				// each followed by <br>.
				response = response.substring( response.indexOf(eoln)+eoln.length() );
		   		int j = 0;		// per ogni persona attiva del gruppo
		   		// Example: "X<br>3.5<br>Y<br>2<br>" gives X with 3.5 at j=0 and Y with 2 at j=1.
		   		// The reply is then empty, indexOf returns -1 and the loop ends. An empty segment
		   		// at the start (index 0) also ends the loop.
		   		for(int jj = response.indexOf(eoln); jj > 0; jj = response.indexOf(eoln)) {
					try {
		   				TotalHoursInYear shiftsInYear = new TotalHoursInYear();
		   				String name = response.substring(0, jj);
						response = response.substring( jj+eoln.length() );
						jj = response.indexOf(eoln);
						double hours = Double.parseDouble(response.substring(0,jj));
						// January creates one entry per person. Months 2 to 12 add to the entry at
						// the same position j, so the server must list the same people in the same
						// order in every month's reply; people past the earlier months' last get a new entry.
						if(mese == 1 || j >= list2.size()) {
							shiftsInYear.name = name;
							shiftsInYear.hours[mese-1] = hours;
							list2.add(shiftsInYear);
						}
						else {
							// j dovrebbe essere costante per ogni persona nei 12 mesi
							TotalHoursInYear shiftsInYear2 = list2.get(j);
							shiftsInYear2.hours[mese-1] += hours;
							list2.set(j, shiftsInYear2); // non c'è bisogno del set perché è fatto per puntatore
						}
						response = response.substring( jj+eoln.length() );
						j++;
			   		}
			   		catch (NumberFormatException nfe) {
   	    				String msg = nfe.getMessage() != null? nfe.getMessage() : "NumberFormatException";
       				Log.e("Volontari@Mente", msg);
						// One unparsable hours value fails the whole year. response then holds the
						// unparsed rest of the reply, which onPostExecute shows as a toast.
						return false;
			   		}
				}
           	}
		
                return connection_OK;
            }

	        /**
	         * Performs one GET with a 5 second connect timeout and a 5 second read timeout. It
	         * returns the body as text, and any status other than 200 becomes an IOException so
	         * the caller retries.
	         */
	        private String shifts(URL url) throws IOException {
	            InputStream stream = null;
	            HttpURLConnection connection = null;
	            String result = null;
	            try {
	                connection = (HttpURLConnection) url.openConnection();
	                // Timeout for reading InputStream arbitrarily set to 5000ms.
	                connection.setReadTimeout(5000);
	                // Timeout for connection.connect() arbitrarily set to 5000ms.
	                connection.setConnectTimeout(5000);
	                // For this use case, set HTTP method to GET.
	                connection.setRequestMethod("GET");
	                // Already true by default but setting just in case; needs to be true since this request
	                // is carrying an input (response) body.
	                connection.setDoInput(true);
	                // Open communications link (network traffic occurs here).
	                connection.connect();
	                int responseCode = connection.getResponseCode();
	                if (responseCode != HttpURLConnection.HTTP_OK) {
	                    throw new IOException("HTTP error code: " + responseCode);
	                }
	                // Retrieve the response body as an InputStream.
	                stream = connection.getInputStream();
	                // The body is capped at 500000 characters; anything beyond is not read into
	                // the result.
	                if (stream != null) {
	                    // Converts Stream to String with max length of 500000.
	                    result = readListResponse(stream, 500000);
	                }
	            } finally {
	                // Close Stream and disconnect HTTP connection.
	                if (stream != null) {
	                    stream.close();
	                }
	                if (connection != null) {
	                    connection.disconnect();
	                }
	            }
	            return result;
	        }

        /**
         * Decodes the stream as UTF-8 and keeps at most len characters. n is clamped because a
         * read can fill the whole buffer when fewer characters remain allowed. Example: with 100
         * left and 8192 read, only 100 are kept and len drops to 0, which ends the loop.
         */
        public String readListResponse(InputStream stream, int len) throws IOException, UnsupportedEncodingException {
                int n=0;
            Reader reader;
            StringBuffer buf = new StringBuffer();
                reader = new InputStreamReader(stream, "UTF-8");
            char[] buffer = new char[len];
            while (((n=reader.read(buffer))!= -1) && len >0) {
                if(n>len)
                    n=len;
                buf.append(buffer,0,n);
                len -= n;
            }
                return buf.toString();
        }

            @Override
            protected synchronized void onPostExecute(Boolean success) {
                mShiftsInYearTask = null;

                // Runs on the main thread. Every failure plays a short notification tone along
                // with the toast.
                if(success == false) {
                    // Empty means no server reply was received at all, so the generic connection
                    // error text is shown instead.
                    if(response.isEmpty()) {
                        response = connection_error;
                        Toast.makeText(context, response, Toast.LENGTH_SHORT).show();
                        ToneGenerator toneG = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 100);
                        toneG.startTone(ToneGenerator.TONE_CDMA_KEYPAD_VOLUME_KEY_LITE);
                        toneG.release();

                    }
                    else {
            		   	// Removes the <br> separators so the server's message reads as plain text
            		   	// in the toast.
            		   	response = response.replace("<br>", "");
                        Toast.makeText(context, response, Toast.LENGTH_SHORT).show();
                        ToneGenerator toneG = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 100);
                        toneG.startTone(ToneGenerator.TONE_CDMA_KEYPAD_VOLUME_KEY_LITE);
                        toneG.release();
                    }
                }
                else {  // OK - rispondo con dati letti dal server

            		  	// Both maps receive the same list. The view uses it to draw this page, and
            		  	// the activity's map makes it available to the share menu.
            		  	rootView.map.put(index, list2);
            		  	map.put(index, list2);
            		  	rootView.invalidate();
				}
            }

            @Override
            protected void onCancelled() {
                mShiftsInYearTask = null;
            }
        }
	}

}
