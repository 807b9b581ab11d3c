/*
 * Lets the user edit the two-level list of categories and subcategories held in
 * Classification.categories. The left list shows category names, and clicking one fills the right
 * list with that category's subcategories. Each add or remove button opens an AlertDialog. Only
 * the positive-button handler, attached after show(), changes Classification, calls
 * WriteCategories and rebuilds the affected list. Two int fields hold the chosen row of each list,
 * with -1 meaning none, and every rebuild of the subcategory list resets the subcategory choice to
 * -1.
 */
package com.syvara.mapsmart.ActivityClasses;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.syvara.mapsmart.Globals;
import com.syvara.mapsmart.Objects.Category;
import com.syvara.mapsmart.Objects.VEditText;
import com.syvara.mapsmart.R;
import com.syvara.mapsmart.SupportClasses.Classification;
import com.syvara.mapsmart.SupportClasses.Utilities;

public class DialogCategories extends AppCompatActivity {
	ArrayAdapter<String> adapterCategories;
	ArrayAdapter<String> adapterSubCategories;
	ListView listViewCategories;
	ListView listViewSubCategories;
	/**
	 * Row of the chosen category in listViewCategories, or -1 when none. Every add and remove
	 * handler reads it, and so does PopulateSubCategoryList.
	 */
	int iCategoryPosition;
	/**
	 * Row of the clicked subcategory, or -1. Only a click on the right list sets a real row.
	 */
	int iSubCategoryPosition;
	/**
	 * Localised label loaded in onCreate. A category or subcategory row showing this text cannot
	 * be removed or given subcategories.
	 */
	String sNone = "";

	@Override
	protected void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		setContentView( R.layout.dialog_categories );
		Utilities.set_icon_images( findViewById( R.id.categories ) );

		listViewCategories = findViewById( R.id.lstCategories );
		listViewCategories.setChoiceMode( AbsListView.CHOICE_MODE_SINGLE );
		sNone = getString( R.string.OPT_NONE );
		// When any categories exist, the first one is preselected. The subcategory list is not
		// filled here, so it stays empty until a category row is clicked.
		iCategoryPosition = -1;
		PopulateCategoryList();
		if ( Classification.categories.size() > 0 ) {
			listViewCategories.setSelection( 0 );
			iCategoryPosition = 0;
		}

		// A category click records the row and refills the right list, which also clears the
		// subcategory choice.
		listViewCategories.setOnItemClickListener(
				new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick( AdapterView< ? > l, View v, int position, long id ) {
						iCategoryPosition = position;
						PopulateSubCategoryList();
					}
				}
		);

		listViewSubCategories = findViewById( R.id.lstSubCategories );
		iSubCategoryPosition = -1;
		// remove_subcategory depends on this click handler being the only place a real subcategory
		// row is recorded.
		listViewSubCategories.setOnItemClickListener(
				new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick( AdapterView< ? > l, View v, int position, long id ) {
						iSubCategoryPosition = position;
					}
				}
		);

		// The Up target comes from getSupportParentActivityIntent below.
		ActionBar ab = getSupportActionBar();
		if ( ab != null ) {
			ab.setDisplayHomeAsUpEnabled( true );
		}

	}

	/**
	 * Replaces the adapter rather than updating it, so any highlighted row is lost and callers
	 * re-apply the selection afterwards. iCategoryPosition is left untouched.
	 */
	private void PopulateCategoryList() {
		String[] categories = Classification.category_names( false );
		adapterCategories = new ArrayAdapter<>( this, R.layout.category_item, R.id.text1, categories );
		listViewCategories.setAdapter( adapterCategories );
		listViewCategories.invalidate();
	}

	/**
	 * Fills the right list for the category at iCategoryPosition, and always clears the
	 * subcategory choice first.
	 */
	private void PopulateSubCategoryList() {
		iSubCategoryPosition = -1;
		if ( iCategoryPosition == -1 ) {
			// an AdapterView cannot have its child views removed directly
			listViewSubCategories.setAdapter( null );
			return;
		}

		// The category is identified by the text shown in its row, not by its index in
		// Classification.categories.
		String category = ( String )listViewCategories.getItemAtPosition( iCategoryPosition );
		String[] subcategories = Classification.subcategory_names( category, false );
		adapterSubCategories = new ArrayAdapter<>( this, R.layout.category_item, R.id.text1, subcategories );
		listViewSubCategories.setAdapter( adapterSubCategories );
		listViewSubCategories.setSelection( 0 );
		listViewSubCategories.invalidate();
		// Re-selecting the category row is posted to the list's message queue so it runs after the
		// current event and layout work. iCategoryPosition is read when the Runnable runs, not
		// when it is posted.
		listViewCategories.post(
				new Runnable() {
					@Override
					public void run() {
						listViewCategories.requestFocusFromTouch();
						listViewCategories.setSelection( iCategoryPosition );
						listViewCategories.requestFocus();
					}
				}
		);

	}

	/**
	 * Button handler that adds the trimmed name only when Save is pressed with valid, non-empty
	 * text; Cancel leaves everything unchanged.
	 */
	public void add_category( View v ) {
		View promptsView = LayoutInflater.from( this ).inflate( R.layout.dialog_text_prompt, null );
		final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder( this );
		alertDialogBuilder.setView( promptsView );
		TextView captionView = ( TextView )promptsView.findViewById( R.id.lblDialogCaption );
		TextView lblView = ( TextView )promptsView.findViewById( R.id.lblName );
		final VEditText editText = ( VEditText )promptsView.findViewById( R.id.txtName );
		// Any focus change on the field, whether gaining or losing focus, toggles the soft
		// keyboard.
		editText.setOnFocusChangeListener(
				new View.OnFocusChangeListener() {
					@Override
					public void onFocusChange( View v, boolean hasFocus ) {
						InputMethodManager imm = ( InputMethodManager )getSystemService( Context.INPUT_METHOD_SERVICE );
						imm.toggleSoftInput( InputMethodManager.SHOW_FORCED, 0 );
					}
				}
		);
		alertDialogBuilder
				.setCancelable( true )
				.setNegativeButton( R.string.BTN_CANCEL,
						new DialogInterface.OnClickListener() {
							public void onClick( DialogInterface dialog, int id ) {
								InputMethodManager imm = ( InputMethodManager )getSystemService( Context.INPUT_METHOD_SERVICE );
								imm.toggleSoftInput( InputMethodManager.SHOW_IMPLICIT, 0 );
							}
						} )
				.setPositiveButton( R.string.BTN_SAVE, new DialogInterface.OnClickListener() {
					public void onClick( DialogInterface dialog, int id ) {
					}
				} );
		final AlertDialog alert = alertDialogBuilder.create();
		// The buttons can only be styled once the dialog has been shown, because they do not exist
		// before then.
		alert.setOnShowListener(
				new DialogInterface.OnShowListener() {
					@Override
					public void onShow( DialogInterface dialog ) {
						alert.getButton( AlertDialog.BUTTON_NEGATIVE ).setTextColor( Globals.LTIred );
						alert.getButton( AlertDialog.BUTTON_NEGATIVE ).setTextSize( TypedValue.COMPLEX_UNIT_DIP, 20 );
						alert.getButton( AlertDialog.BUTTON_POSITIVE ).setTextColor( Globals.LTIred );
						alert.getButton( AlertDialog.BUTTON_POSITIVE ).setTextSize( TypedValue.COMPLEX_UNIT_DIP, 20 );
					}
				}
		);
		// show() must come before the getButton call below, which would not return the button
		// earlier.
		alert.show();
		captionView.setText( getString( R.string.CAP_ADDCATEGORY ) );
		lblView.setText( getString( R.string.CAP_NEWCATEGORY ) );

		alert.getButton( AlertDialog.BUTTON_POSITIVE ).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick( View view ) {
						// Invalid text keeps the dialog open so the user can correct it.
						if ( !editText.isValid() ) {
							return;
						}

						String category = editText.getText().toString().trim();
						// Whitespace-only input is ignored too, e.g. "   " trims to "".
						if ( category.length() == 0 ) {
							return;
						}

						alert.dismiss();
						InputMethodManager imm = ( InputMethodManager )getSystemService( Context.INPUT_METHOD_SERVICE );
						imm.toggleSoftInput( InputMethodManager.SHOW_IMPLICIT, 0 );
						add_new_category( category );
					}
				}
		);
	}

	    /**
	     * Appends a Category with only its name set, saves, rebuilds the list and then selects the
	     * new row by matching its name. The name is not checked against existing ones. With
	     * duplicates, each matching row posts a selection, but all of them read iCategoryPosition
	     * when they run, so the last match wins.
	     */
	    private void add_new_category( final String category ) {
		Category c;

		c = new Category();
		c.name = category;
		Classification.categories.add( c );
		Classification.WriteCategories();

		PopulateCategoryList();

		for ( int i = 0; i < Classification.categories.size(); i++ ) {
			if ( category.equals( listViewCategories.getItemAtPosition( i ) ) ) {
				listViewCategories.clearFocus();
				iCategoryPosition = i;
				// Selection and the subcategory refill are posted so they run after the rebuilt
				// list has been laid out.
				listViewCategories.post(
						new Runnable() {
							@Override
							public void run() {
								listViewCategories.requestFocusFromTouch();
								listViewCategories.setSelection( iCategoryPosition );
								listViewCategories.invalidate();
								PopulateSubCategoryList();
							}
						}
				);
			}
		}

	}

	/**
	 * Asks for confirmation before deleting the chosen category. Nothing happens when no category
	 * is chosen or when the chosen row is the "none" entry.
	 */
	public void remove_category( View v ) {
		if ( iCategoryPosition == -1 ) {
			return;
		}
		final String doomedCategoryName = ( listViewCategories.getItemAtPosition( iCategoryPosition ) ).toString();
		if ( doomedCategoryName.equals( sNone ) ) {
			return;
		}

		String toastText;
		Resources res = getResources();

		// The prompt is the localised question, a space, the category name and "?".
		toastText = res.getString( R.string.QRY_DELETECATEGORY ) + " " + doomedCategoryName + "?";
		View promptsView = LayoutInflater.from( this ).inflate( R.layout.dialog_confirm_yes_no, null );
		final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder( this );
		alertDialogBuilder.setView( promptsView );
		TextView captionView = ( TextView )promptsView.findViewById( R.id.txtConfirmPrompt );
		alertDialogBuilder
				.setCancelable( true )
				.setNegativeButton( R.string.BTN_CANCEL,
						new DialogInterface.OnClickListener() {
							public void onClick( DialogInterface dialog, int id ) {
							}
						} )
				.setPositiveButton( R.string.BTN_OK, new DialogInterface.OnClickListener() {
					public void onClick( DialogInterface dialog, int id ) {
					}
				} );
		final AlertDialog alert = alertDialogBuilder.create();
		alert.setOnShowListener(
				new DialogInterface.OnShowListener() {
					@Override
					public void onShow( DialogInterface dialog ) {
						// BUTTON2 and BUTTON1 are the same constants as BUTTON_NEGATIVE and
						// BUTTON_POSITIVE, so this styles the same two buttons as add_category.
						alert.getButton( DialogInterface.BUTTON2 ).setTextColor( Globals.LTIred );
						alert.getButton( DialogInterface.BUTTON2 ).setTextSize( TypedValue.COMPLEX_UNIT_DIP, 20 );
						alert.getButton( DialogInterface.BUTTON1 ).setTextColor( Globals.LTIred );
						alert.getButton( DialogInterface.BUTTON1 ).setTextSize( TypedValue.COMPLEX_UNIT_DIP, 20 );
					}
				}
		);
		alert.show();

		captionView.setText( toastText );
		// Replaces the auto-dismissing listener, so deletion happens only through this handler.
		alert.getButton( AlertDialog.BUTTON_POSITIVE ).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick( View view ) {
						alert.dismiss();
						doCategoryRemoval( doomedCategoryName );
					}
				}
		);

	}

/**
 * Removes the category by name, saves and rebuilds the list. A posted step then moves the choice
 * to the first row and refills its subcategories.
 */
private void doCategoryRemoval( final String categoryName ) {
		Classification.removeCategoryByName( categoryName );
		Classification.WriteCategories();

		PopulateCategoryList();
		listViewCategories.post(
				new Runnable() {
					@Override
					public void run() {

						// Counts the names again after removal. For example, deleting the only
						// category gives length 0, so iCategoryPosition becomes -1 and
						// PopulateSubCategoryList empties the right list.
						iCategoryPosition = Classification.category_names( false ).length == 0 ? -1 : 0;
						listViewCategories.requestFocusFromTouch();
						listViewCategories.setSelection( 0 );

						PopulateSubCategoryList();
					}
				}
		);

	}

	/**
	 * Uses the same guards as remove_category, then the same text-prompt pattern as add_category,
	 * with the new name going to add_new_subcategory.
	 */
	public void add_subcategory( View v ) {
		if ( iCategoryPosition == -1 ) {
			return;
		}
		if ( ( listViewCategories.getItemAtPosition( iCategoryPosition ) ).toString().equals( sNone ) ) {
			return;
		}
		View promptsView = LayoutInflater.from( this ).inflate( R.layout.dialog_text_prompt, null );
		final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder( this );
		alertDialogBuilder.setView( promptsView );
		TextView captionView = ( TextView )promptsView.findViewById( R.id.lblDialogCaption );
		TextView lblView = ( TextView )promptsView.findViewById( R.id.lblName );
		final VEditText editText = ( VEditText )promptsView.findViewById( R.id.txtName );
		editText.setOnFocusChangeListener(
				new View.OnFocusChangeListener() {
					@Override
					public void onFocusChange( View v, boolean hasFocus ) {
						InputMethodManager imm = ( InputMethodManager )getSystemService( Context.INPUT_METHOD_SERVICE );
						imm.toggleSoftInput( InputMethodManager.SHOW_FORCED, 0 );
					}
				}
		);
		alertDialogBuilder
				.setCancelable( true )
				.setNegativeButton( R.string.BTN_CANCEL,
						new DialogInterface.OnClickListener() {
							public void onClick( DialogInterface dialog, int id ) {
								InputMethodManager imm = ( InputMethodManager )getSystemService( Context.INPUT_METHOD_SERVICE );
								imm.toggleSoftInput( InputMethodManager.SHOW_IMPLICIT, 0 );
							}
						} )
				.setPositiveButton( R.string.BTN_SAVE, new DialogInterface.OnClickListener() {
					public void onClick( DialogInterface dialog, int id ) {
					}
				} );
		final AlertDialog alert = alertDialogBuilder.create();
		alert.setOnShowListener(
				new DialogInterface.OnShowListener() {
					@Override
					public void onShow( DialogInterface dialog ) {
						alert.getButton( AlertDialog.BUTTON_NEGATIVE ).setTextColor( Globals.LTIred );
						alert.getButton( AlertDialog.BUTTON_NEGATIVE ).setTextSize( TypedValue.COMPLEX_UNIT_DIP, 20 );
						alert.getButton( AlertDialog.BUTTON_POSITIVE ).setTextColor( Globals.LTIred );
						alert.getButton( AlertDialog.BUTTON_POSITIVE ).setTextSize( TypedValue.COMPLEX_UNIT_DIP, 20 );
					}
				}
		);
		alert.show();
		captionView.setText( getString( R.string.CAP_ADDSUBCATEGORY ) );
		lblView.setText( getString( R.string.CAP_NEWSUBCATEGORY ) );

		// As in add_category, this handler keeps the dialog open for invalid or blank text.
		alert.getButton( AlertDialog.BUTTON_POSITIVE ).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick( View view ) {
						if ( !editText.isValid() ) {
							return;
						}

						String sc = editText.getText().toString().trim();
						if ( sc.length() == 0 ) {
							return;
						}

						alert.dismiss();
						InputMethodManager imm = ( InputMethodManager )getSystemService( Context.INPUT_METHOD_SERVICE );
						imm.toggleSoftInput( InputMethodManager.SHOW_IMPLICIT, 0 );
						add_new_subcategory( sc );
					}
				}
		);
	}

	/**
	 * Looks up the chosen category by its row text and appends the name without a duplicate check.
	 * It then saves and refills the right list, which clears the subcategory choice.
	 */
	private void add_new_subcategory( String subcategory ) {
		Category categ;

		categ = Classification.getCategoryByName( ( listViewCategories.getItemAtPosition( iCategoryPosition ) ).toString() );
		categ.subcategories.add( subcategory );
		Classification.WriteCategories();
		PopulateSubCategoryList();

	}

	public void remove_subcategory( View v ) {
		// Both lists need a chosen row. iSubCategoryPosition is only set by a click, and goes
		// back to -1 whenever the subcategory list is rebuilt.
		if ( iCategoryPosition == -1 || iSubCategoryPosition == -1 ) {
			return;
		}
		// Both names are captured as final strings for the confirm handler below.
		final String categoryName = ( listViewCategories.getItemAtPosition( iCategoryPosition ) ).toString();
		if ( categoryName.equals( sNone ) ) {
			return;
		}

		final String doomedSubCategoryName = ( listViewSubCategories.getItemAtPosition( iSubCategoryPosition ) ).toString();
		if ( doomedSubCategoryName.equals( sNone ) ) {
			return;
		}
		String toastText;
		Resources res = getResources();
		toastText = res.getString( R.string.QRY_DELETESUBCATEGORY ) + " " + doomedSubCategoryName + "?";
		View promptsView = LayoutInflater.from( this ).inflate( R.layout.dialog_confirm_yes_no, null );
		final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder( this );
		alertDialogBuilder.setView( promptsView );
		TextView captionView = ( TextView )promptsView.findViewById( R.id.txtConfirmPrompt );
		alertDialogBuilder
				.setCancelable( true )
				.setNegativeButton( R.string.BTN_CANCEL,
						new DialogInterface.OnClickListener() {
							public void onClick( DialogInterface dialog, int id ) {
							}
						} )
				.setPositiveButton( R.string.BTN_OK, new DialogInterface.OnClickListener() {
					public void onClick( DialogInterface dialog, int id ) {
					}
				} );
		final AlertDialog alert = alertDialogBuilder.create();
		alert.setOnShowListener(
				new DialogInterface.OnShowListener() {
					@Override
					public void onShow( DialogInterface dialog ) {
						alert.getButton( DialogInterface.BUTTON2 ).setTextColor( Globals.LTIred );
						alert.getButton( DialogInterface.BUTTON2 ).setTextSize( TypedValue.COMPLEX_UNIT_DIP, 20 );
						alert.getButton( DialogInterface.BUTTON1 ).setTextColor( Globals.LTIred );
						alert.getButton( DialogInterface.BUTTON1 ).setTextSize( TypedValue.COMPLEX_UNIT_DIP, 20 );
					}
				}
		);
		alert.show();

		captionView.setText( toastText );
		alert.getButton( AlertDialog.BUTTON_POSITIVE ).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick( View view ) {
						alert.dismiss();
						doSubCategoryRemoval( categoryName, doomedSubCategoryName );
					}
				}
		);
	}

	/**
	 * Removes the name from the category found by name, saves and refills the right list. The
	 * category choice is kept.
	 */
	private void doSubCategoryRemoval( final String categoryName, final String doomedSubCategoryName ) {
		Category category = Classification.getCategoryByName( categoryName );
		category.removeSubCategory( doomedSubCategoryName );
		Classification.WriteCategories();

		PopulateSubCategoryList();
	}

	/**
	 * Chooses the Up target: the class named in Globals.callingClass if one is set, otherwise
	 * Utilities.getReturnIntent while Globals.cFile is set, otherwise ActivityMain. callingClass
	 * is cleared whether or not Class.forName succeeds, so the override applies to one navigation
	 * only.
	 */
	@Override
	public Intent getSupportParentActivityIntent() {
		Intent intent = new Intent( this, ActivityMain.class );
		if ( Globals.callingClass != "" ) {
			try {
				intent = new Intent( this, Class.forName( Globals.callingClass ) );
				Globals.callingClass = "";
			}
			catch ( Exception e ) {
				intent = new Intent( this, ActivityMain.class );
				Globals.callingClass = "";
			}
		}
		else if ( Globals.cFile != null ) {
			intent = Utilities.getReturnIntent( this );
		}

		return intent;
	}

}
