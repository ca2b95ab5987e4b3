/*
 * Runs a multi-page sign-up flow inside one ViewFlipper: a welcome page, name and country, phone
 * or e-mail, a numeric password typed twice on keypad fragments, a public or private profile
 * choice, and a summary page that submits. onCreate wires the views and buttons of every page, and
 * the Next and Back handlers move the flipper one child forward or back with slide animations
 * through avanzaPagina and retrocedePagina. Fields shared across pages carry the entries forward:
 * the country prefix, passwordRequested, password1, usr_private and mail_register. The summary's
 * Next button starts RegisterUserTask, which calls JsonServiceAccessor.doRegisterSecure in the
 * background. On a "0" result the task stores the user locally and signals handlerRespuesta to
 * open the chat list.
 */
package com.prirera.android;

import android.content.Context;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.SectionIndexer;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.prirera.android.cifer.HHCifrador;
import com.prirera.android.custom.CustomProject;
import com.prirera.android.datos.RegisterResponse;
import com.prirera.android.datos.Usuario;
import com.prirera.android.fragment.KeypadFragment;
import com.prirera.android.service.ConcurrentAsyncTask;
import com.prirera.android.service.JsonServiceAccessor;
import com.prirera.android.utils.MyLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.Dialog;
import org.holoeverywhere.app.ProgressDialog;
import org.holoeverywhere.preference.PreferenceManager;
import org.holoeverywhere.preference.SharedPreferences;
import org.holoeverywhere.widget.ArrayAdapter;
import org.holoeverywhere.widget.ListView;
import org.holoeverywhere.widget.RadioButton;
import org.xmlpull.v1.XmlPullParser;

/**
 * Implements KeypadListener so that both keypad fragments report each finished PIN to
 * numericPasswordEntered, which decides from passwordRequested whether it is the first entry or
 * the confirmation.
 */
public class Register extends HushHushActivity implements KeypadFragment.KeypadListener{
	
	private LinearLayout	P2lSelectCountry;
	private Button			P2bNext;
	private EditText		P2eName;
	private TextView		P2tPrefix;
	private TextView		P2tCountry;
	private RadioGroup		P3radio;
	private LinearLayout	P3lMobile;
	private EditText		P3eMobile;
	private TextView 		P3tPrefix;
	private LinearLayout	P3lMail;
	private EditText		P3eMMail;
	/**
	 * Keypad state: 0 ignores keypad input, 1 expects the first password and 2 expects the repeat;
	 * page three's Next button and the Back buttons of the keypad pages set it to 1.
	 */
	private Integer			passwordRequested=0;
	/**
	 * First PIN entry. It is sent to the server in clear text and hashed only for the local copy
	 * after a successful registration.
	 */
	private String			password1=null;
	private String			password2=null;
	private TextView		P6tNo;
	private TextView		P6tYes;
	private ImageView		P6iPrivate;
	private TextView 		P7tName;
	private TextView		P7tCountry;
	private TextView 		P7tPrefix;
	private TextView 		P7tMobile;
	private TextView 		P7tMail;
	private TextView 		P7tProfileType;
	/**
	 * Assigned at the end of onCreate, so navigation from click handlers always finds it set.
	 */
	private ViewFlipper vf =null;
	/**
	 * Receives the success signal from RegisterUserTask; arg1 == 1 opens the chat list and closes
	 * this screen so Back cannot return to sign-up.
	 */
	private Handler handlerRespuesta;
    
	 /**
	  * Looked up near the end of onCreate; the listeners that use it only fire after onCreate has
	  * returned.
	  */
	 private InputMethodManager imm = null;
	 
	 private boolean esNuevo=false;
	
    /**
     * One map per country parsed from R.xml.countries, with the keys "Name", "Code" and "Prefix";
     * the list order is also the order shown in the picker dialog.
     */
    private ArrayList<HashMap<String, String>> countries;
    private com.prirera.android.Register.countrysadapter m_adapter;
	
	/**
	 * 0 means a public profile and 1 a private one; the value is sent as is to the server and
	 * stored on the local user.
	 */
	private Integer usr_private=0;
	
	private Boolean mail_register=false;//false: telefono, true: correo
	
	@Override
	 public void onCreate(Bundle savedInstanceState) {
		  super.onCreate(savedInstanceState);   
		  setContentView(R.layout.register);   
		  
		  // Created on the main thread, so handleMessage runs there even though the message is
		  // sent from onPostExecute.
		  handlerRespuesta= new Handler(){
			  public void handleMessage(Message msg){
				  if(msg.arg1==1){
					  startActivity(new Intent(Register.this,Chatlist.class));
					  finish();
				  }
			  }
		  };

		  
		  // Loads the font once into a static field, so later openings of this screen reuse the
		  // same Typeface.
		  if(PrireRa.typeAvenirReg == null) PrireRa.typeAvenirReg = Typeface.createFromAsset(getAssets(), "Avenir_Regular.ttf");  
	    TextView P1tWellcome = (TextView) findViewById(R.id.P1tWellcome);
	    TextView P1tDesc = (TextView) findViewById(R.id.P1tDesc);
	    Button P1bNewUser = (Button) findViewById(R.id.P1bNewUser);
	  
	    P1tWellcome.setTypeface(PrireRa.typeAvenirReg);  
	    P1tDesc.setTypeface(PrireRa.typeAvenirReg);  
	    P1bNewUser.setTypeface(PrireRa.typeAvenirReg);  
	    
	    P1bNewUser.setOnClickListener(new OnClickListener() {
	        public void onClick(View v) {
	        	// Focuses the name field before sliding to page two, so the keyboard shown next
	        	// opens on that field.
	        	esNuevo=true;
	        	P2eName.requestFocus();
	    		avanzaPagina();
	    		imm.showSoftInput(P2eName,0);
	        }      
	    });
	    
	    LinearLayout	P2lBack=(LinearLayout)findViewById(R.id.P2lBack);
	    P2eName=(EditText)findViewById(R.id.P2eName);
	    P2tPrefix=(TextView)findViewById(R.id.P2tPrefix);
	    P3tPrefix=(TextView)findViewById(R.id.P3tPrefix);
	    P2tCountry=(TextView)findViewById(R.id.P2tCountry);
	    P2bNext=(Button)findViewById(R.id.P2bNext);
	    
	    P2eName.setTypeface(PrireRa.typeAvenirReg);  
	    P2tPrefix.setTypeface(PrireRa.typeAvenirReg);  
	    P2tCountry.setTypeface(PrireRa.typeAvenirReg);  
	    P2bNext.setTypeface(PrireRa.typeAvenirReg);  
		    
	    
	    P2lSelectCountry=(LinearLayout) findViewById(R.id.P2lSelectCountry);
	    P2lSelectCountry.setOnClickListener(new OnClickListener() {
	        public void onClick(View v) {
	        	seleccionapais();
	        }      
	    });
	    
	    //Activa el boton next solo si hay nombre
	    P2eName.addTextChangedListener(new TextWatcher() {
	        public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
	        	if(P2eName.length() > 0) P2bNext.setEnabled(true);
	        	else P2bNext.setEnabled(false);
	        }
	        
	        public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
	        }

	        public void afterTextChanged(final Editable s) {
	        }
	    });
	    
	    P2bNext.setOnClickListener(new OnClickListener() {
	        public void onClick(View v) {
	        	if(P2eName.length() > 0){
	        		// Copies the prefix, for example "34" becomes "+34", into page three.
	        		// Registration reads this copy and not P2tPrefix, so a new country only takes
	        		// effect after passing this button again.
	        		P3tPrefix.setText("+"+P2tPrefix.getText());
	        		imm.showSoftInputFromInputMethod(P2eName.getWindowToken(), 0);
	        		avanzaPagina();
	        	} else
	        		P2bNext.requestFocus();
	        }      
	    });
	    
	    P2lBack.setOnClickListener(new OnClickListener() {
	        public void onClick(View v) {
	        	retrocedePagina();
	        }      
	    });
	    
	    
	    // Must run after P2tPrefix and P2tCountry are found, because it writes the detected
	    // country into them.
	    mannagePhone();
	    
	    TextView P3Title=(TextView)findViewById(R.id.P3tTitle);
	    P3radio=(RadioGroup)findViewById(R.id.P3radio);
	    RadioButton P3rMobile=(RadioButton)findViewById(R.id.P3rMobile);
	    RadioButton P3rMail=(RadioButton)findViewById(R.id.P3rMail);
	    P3lMobile=(LinearLayout)findViewById(R.id.P3lMobile);
	    P3eMobile=(EditText)findViewById(R.id.P3eMobile);
	    P3lMail=(LinearLayout)findViewById(R.id.P3lMail);
	    P3eMMail=(EditText)findViewById(R.id.P3eMail);
	   
	    LinearLayout P3lBack=(LinearLayout)findViewById(R.id.P3lBack);
	    Button P3bNext=(Button)findViewById(R.id.P3bNext);
	    
	    P3Title.setTypeface(PrireRa.typeAvenirReg);  
	    P3rMobile.setTypeface(PrireRa.typeAvenirReg);
	    P3rMail.setTypeface(PrireRa.typeAvenirReg);
	    P3eMobile.setTypeface(PrireRa.typeAvenirReg);  
	    P3eMMail.setTypeface(PrireRa.typeAvenirReg);
	    
	    P3radio.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group,int checkedId) {
               // Both fields are cleared on every switch so only the chosen channel holds text.
               // doInBackground sends the phone whenever its field is non-empty and always sends
               // the mail text.
               if(checkedId==R.id.P3rMobile) {
            	//Mobile:
                   	P3lMobile.setVisibility(LinearLayout.VISIBLE);
                   	P3lMail.setVisibility(LinearLayout.GONE);
                   	P3eMobile.setText("");
                   	P3eMMail.setText("");
                   	P3eMobile.requestFocus();
                   	imm.showSoftInput(P3eMobile, 0);
                   	mail_register=false;               
               } else {
            	   //Email:
            	   	P3lMobile.setVisibility(LinearLayout.GONE);
                   	P3lMail.setVisibility(LinearLayout.VISIBLE);
                   	P3eMobile.setText("");
                   	P3eMMail.setText("");
                   	P3eMMail.requestFocus();
                   	imm.showSoftInput(P3eMMail, 0);
                   	mail_register=true;    
               }    
            }
        }); 
	    
	    P3bNext.setOnClickListener(new OnClickListener() {
	        public void onClick(View v) {
	       	 boolean correctoMovil=true;
	       	 boolean correctoEmail=true;
	    	// A phone only needs to be non-empty, while an e-mail must match the platform address
	    	// pattern; only the checked channel is validated, and the other flag stays true.
	    	if(P3radio.getCheckedRadioButtonId()==R.id.P3rMobile){
	    		if(P3eMobile.getText().toString().length()>0)
	    			correctoMovil=true;
	    		else
	    			correctoMovil=false;
	    	} else {
	    		String email=P3eMMail.getText().toString();
	    		correctoEmail=isValidEmail(P3eMMail.getText());
	    	}
	    	
	    	
	    	
	        	if(!correctoMovil){
	        		Comunes.showCustomToast(Register.this,R.drawable.icn_not_allowed,getResources().getString(R.string.TelefonoNoValido), Toast.LENGTH_SHORT);
	        	} else if(!correctoEmail){
	        		Comunes.showCustomToast(Register.this,R.drawable.icn_not_allowed,getResources().getString(R.string.CorreoNoValido), Toast.LENGTH_SHORT);
	        	}else {
	        		
	        		// Strips a national leading digit for some prefixes before moving on, so the
	        		// number is stored without it.
	        		if(P3radio.getCheckedRadioButtonId()==R.id.P3rMobile){
	        			filterPhone();
	        		}
		    		imm.hideSoftInputFromWindow(P2eName.getWindowToken(), 0);
		    		// Arms the keypad so the next PIN entered becomes password1.
		    		passwordRequested=1;
		    		avanzaPagina();
		    		
	        	}
	        }      
	    });
	    
	    
	    
	    P3lBack.setOnClickListener(new OnClickListener() {
	        public void onClick(View v) {
	        	retrocedePagina();
	        }      
	    });
	    
	    
	    final View dummyViewForKeypad = findViewById(R.id.change_password_dummy_view);
	    
	    LinearLayout P4lBack=(LinearLayout)findViewById(R.id.P4lBack);
	    TextView P4Title=(TextView)findViewById(R.id.P4tTitle);
	    P4Title.setTypeface(PrireRa.typeAvenirReg);
	    
	    P4lBack.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
            	// Going back from the first keypad page discards both entries and re-arms for a
            	// first entry, so returning forward starts over.
            	password1=null;
            	password2=null;
            	passwordRequested=1;
            	retrocedePagina();
            }      
        });
	    // Adds the keypad only if the fragment manager has not already restored one. The 500 ms
	    // delay lets the layout run first, so the placeholder's getHeight is measured rather than
	    // 0 when the fragment is sized.
	    if (getSupportFragmentManager().findFragmentById(R.id.change_password_2_container) == null) {
	    	new Handler().postDelayed(new Runnable(){
				@Override
				public void run() {
					replaceFragment(KeypadFragment.newInstance(dummyViewForKeypad.getHeight()), R.id.change_password_2_container);
				}
	    	}, 500);
        }
	    
	    LinearLayout P5lBack=(LinearLayout)findViewById(R.id.P5lBack);
	    TextView P5Title=(TextView)findViewById(R.id.P5tTitle);
	    P5Title.setTypeface(PrireRa.typeAvenirReg);
	    
	    P5lBack.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
            	// Leaving the confirmation page drops the first PIN and re-arms state 1, so the
            	// previous keypad captures a new first entry.
            	password1=null;
            	passwordRequested=1;
            	retrocedePagina();
            }      
        });
	    
	    if (getSupportFragmentManager().findFragmentById(R.id.change_password_3_container) == null) {
	    	new Handler().postDelayed(new Runnable(){
				@Override
				public void run() {
					replaceFragment(KeypadFragment.newInstance(dummyViewForKeypad.getHeight()), R.id.change_password_3_container);
				}
	    	}, 500);
        }
	    
	  
	    
	    LinearLayout P6lPrivate=(LinearLayout)findViewById(R.id.P6lPrivate);
	    LinearLayout P6lBack=(LinearLayout)findViewById(R.id.P6lBack);
	    TextView P6Title=(TextView)findViewById(R.id.P6tTitle);
	    Button P6bNext=(Button)findViewById(R.id.P6bNext);
	    
	    P6tNo=(TextView)findViewById(R.id.P6tNo);
	    P6tYes=(TextView)findViewById(R.id.P6tYes);
	    P6iPrivate=(ImageView)findViewById(R.id.P6iPrivate);
	    
	    TextView P6tText1=(TextView)findViewById(R.id.P6tText1);
	    TextView P6tText2=(TextView)findViewById(R.id.P6tText2);
	    TextView P6tText3=(TextView)findViewById(R.id.P6tText3);
	    TextView P6tText4=(TextView)findViewById(R.id.P6tText4);
	    TextView P6tText5=(TextView)findViewById(R.id.P6tText5);
	    TextView P6tText6=(TextView)findViewById(R.id.P6tText6);
	   
	    
	    P6Title.setTypeface(PrireRa.typeAvenirReg);
	    P6bNext.setTypeface(PrireRa.typeAvenirReg);
	    P6tNo.setTypeface(PrireRa.typeAvenirReg);
	    P6tYes.setTypeface(PrireRa.typeAvenirReg);
	    
	    P6tText1.setTypeface(PrireRa.typeAvenirReg);
	    P6tText2.setTypeface(PrireRa.typeAvenirReg);
	    P6tText3.setTypeface(PrireRa.typeAvenirReg);
	    P6tText4.setTypeface(PrireRa.typeAvenirReg);
	    P6tText5.setTypeface(PrireRa.typeAvenirReg);
	    P6tText6.setTypeface(PrireRa.typeAvenirReg);
	    
	    P6lPrivate.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
            	// Toggles between public (0) and private (1), swapping the highlight colours and
            	// the icon to match.
            	if(usr_private==0){
            		usr_private=1;
            		P6tNo.setTextColor(getResources().getColor(R.color.blanco));
            		P6tYes.setTextColor(getResources().getColor(R.color._amarillo));
            		P6iPrivate.setImageResource(R.drawable.icn_check);           		
            	}
            	else {
            		usr_private=0;
            		P6tNo.setTextColor(getResources().getColor(R.color._amarillo));
            		P6tYes.setTextColor(getResources().getColor(R.color.blanco));
            		P6iPrivate.setImageResource(R.drawable.icn_not_allowed);
            		
            	}
            }      
        });
	    
	    P6bNext.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
            	// Fills the summary page from the earlier pages; mail_register decides whether the
            	// phone with prefix or the e-mail is shown.
            	P7tName.setText(P2eName.getText());
            	P7tCountry.setText(P2tCountry.getText());
            	P7tPrefix.setText("+"+P2tPrefix.getText());
            	P7tMobile.setText(P3eMobile.getText());
            	P7tMail.setText(P3eMMail.getText());
            	
            	if(!mail_register){
	                P7tPrefix.setVisibility(TextView.VISIBLE);
	                P7tMobile.setVisibility(TextView.VISIBLE);
	                P7tMail.setVisibility(TextView.GONE);
            	}	
                else {
                	P7tPrefix.setVisibility(TextView.GONE);
	                P7tMobile.setVisibility(TextView.GONE);
	                P7tMail.setVisibility(TextView.VISIBLE);
                }
            	
	            	if(usr_private==0)
	            		P7tProfileType.setText(getResources().getString(R.string.Perfilpublico));
	            	else
	            		P7tProfileType.setText(getResources().getString(R.string.Perfilprivado));
            	
            	avanzaPagina();
            }      
        });
	    
	    P6lBack.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
            	retrocedePagina();
            }      
        });
	    
	    LinearLayout P7lBack=(LinearLayout)findViewById(R.id.P7lBack);
	    TextView P7tTitle=(TextView)findViewById(R.id.P7tTitle);
	    Button P7bNext=(Button)findViewById(R.id.P7bNext);
	    
	    P7tName=(TextView)findViewById(R.id.P7tName);
	    P7tCountry=(TextView)findViewById(R.id.P7tCountry);
	    P7tPrefix=(TextView)findViewById(R.id.P7tPrefix);
	    P7tMobile=(TextView)findViewById(R.id.P7tMobile);
	    P7tMail=(TextView)findViewById(R.id.P7tMail);
	    P7tProfileType=(TextView)findViewById(R.id.P7tProfileType);
	    
	    P7tTitle.setTypeface(PrireRa.typeAvenirReg);
	    P7bNext.setTypeface(PrireRa.typeAvenirReg);
	    
	    P7tName.setTypeface(PrireRa.typeAvenirReg);
	    P7tCountry.setTypeface(PrireRa.typeAvenirReg);
	    P7tPrefix.setTypeface(PrireRa.typeAvenirReg);
	    P7tMobile.setTypeface(PrireRa.typeAvenirReg);
	    P7tMail.setTypeface(PrireRa.typeAvenirReg);
	    P7tProfileType.setTypeface(PrireRa.typeAvenirReg);	    
	    
	    
	    
	    P7bNext.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
            	// A new task per click, since an AsyncTask instance can be executed only once.
            	RegisterUserTask registro=new RegisterUserTask(); 
                ConcurrentAsyncTask.execute(registro);	            	
            }      
        });
	    
	    P7lBack.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
        		retrocedePagina();
            }      
        });
	    
	    
	    
	    // The keyboard is hidden at start so the welcome page opens without it.
	    imm = (InputMethodManager) getSystemService( 
	    	      INPUT_METHOD_SERVICE);
	    imm.hideSoftInputFromWindow(P2eName.getWindowToken(), 0);
	    
	    vf = (ViewFlipper) findViewById(R.id.viewFlipper); 
	    
	 }
	 
	
	 
	 /**
	  * Detects the device's country and loads the country list. The SIM country ISO code is
	  * preferred, with the locale's country as fallback. Each parsed entry is appended to
	  * countries, and the matching one pre-fills page two's prefix and name. Errors from the
	  * telephony lookup or the parser are logged and leave whatever was read so far.
	  */
	 private void mannagePhone() {	
		 	String myphone = null;
		    String mypais = null;
		    try {
			    TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
			    if(tm.getLine1Number()!=null && tm.getLine1Number().length()>0)
			    	myphone = tm.getLine1Number();
			    
			    if(tm.getSimCountryIso()!=null && tm.getSimCountryIso().length()>0)
			    	mypais = tm.getSimCountryIso();
			    
			    // The locale fallback is used only when the SIM gave no country code.
			    if(mypais==null)
			    	mypais = this.getResources().getConfiguration().locale.getCountry();
			    
		    } catch (Exception e) {
		    	MyLog.printStackTrace(e);
		    }
	    
		    if(myphone != null && myphone.length()>0) {
		    }
	    
	     //Carga la lista de paises desde el XML
		    XmlResourceParser parser = getResources().getXml(R.xml.countries);
	    
		    
			countries = new ArrayList<HashMap<String,String>>();
			try {
				
			    int eventType = parser.next();
			    while (eventType != XmlResourceParser.END_DOCUMENT) {
			        // Only tags with more than two attributes count as countries; attributes are
			        // read by position as name, code and prefix, so the XML attribute order
			        // matters.
			        if(eventType==XmlPullParser.START_TAG && parser.getAttributeCount()>2) {
			        	//Fields in XML
			        	HashMap<String, String> country=new HashMap<String, String>(3);
			        	String name=parser.getAttributeValue(0);
			        	country.put("Name",name);
			        	String code=parser.getAttributeValue(1);
			        	country.put("Code",code);
			        	String prefix=parser.getAttributeValue(2);
			        	country.put("Prefix",prefix);
			        	
			        	countries.add(country);
			        	
			        	// The ISO code is upper-cased before the comparison, for example "es"
			        	// becomes "ES". When several entries share a code, the last one wins.
			        	if(mypais!=null && mypais.length()>0 && mypais.toUpperCase().equals(code)) {
			        		P2tPrefix.setText(prefix);
			        		P2tCountry.setText(name);
			        	}
			        		
			        }
			        eventType = parser.next(); 
			    } 
			} catch(Exception e) {
				MyLog.printStackTrace(e);
			}
			// Closed outside the try so the parser is released even after a parse error.
			parser.close();
	    
	    
	 }
	 
	 /**
	  * Slides the next child in from the right while the current one leaves to the left.
	  */
	 private void avanzaPagina() {
		 vf.setInAnimation(inFromRightAnimation());
		 vf.setOutAnimation(outToLeftAnimation());
		 vf.showNext();		 
	 }
	 
	 private void retrocedePagina() {
		 vf.setInAnimation(inFromLeftAnimation());
		 vf.setOutAnimation(outToRightAnimation());
		 vf.showPrevious();	
		 // Hides the keyboard on every backward step, whichever page is left.
		 if(P2eName!=null)
   			imm.hideSoftInputFromWindow(P2eName.getWindowToken(), 0);
	 }
	 
	 
	 /**
	  * Removes a leading national digit according to the page-two prefix. For example, with prefix
	  * "1" and number "15551234" the field becomes "5551234"; with "44" and "07700900" it becomes
	  * "7700900". Other prefixes leave the number unchanged.
	  */
	 private void filterPhone() {
		 String prefix=P2tPrefix.getText().toString();
		 // The prefix text is parsed as a plain integer, for example "34" gives 34, so it must
		 // hold digits only without "+".
		 switch(Integer.valueOf(prefix)) {
		  		case 34: //Spain
		  			break;
		  		case 1: //EEUU
		  			if(P3eMobile.getText().toString().startsWith("1"))
		  				P3eMobile.setText(P3eMobile.getText().toString().substring(1));
		  			break;
		  		case 44: //UK
		  			if(P3eMobile.getText().toString().startsWith("0"))
		  				P3eMobile.setText(P3eMobile.getText().toString().substring(1));
		  		default:
		  		break;
		  }	
	 }
	 
	 
	 /**
	  * Shows a fast-scrolling country picker dialog. Choosing a row writes that country's prefix
	  * and name into page two and closes the dialog; a new adapter is built each time the dialog
	  * opens.
	  */
	 private void seleccionapais() {
		 final Dialog dialog = new Dialog(this,CustomProject.getIdDialogTheme());
	        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
	        dialog.setContentView(R.layout.dialogopais);
	        dialog.setCancelable(true);

	        
	        ListView		lpaises = (ListView) dialog.findViewById(R.id.lpaises);
	        lpaises.setFastScrollEnabled(true);
	        lpaises.setOnItemClickListener(new OnItemClickListener() { 
			 public void onItemClick(AdapterView<?> a, View view, int position, long id) { 
				 // The row position indexes countries directly, because the adapter shows that
				 // same list in the same order.
				 HashMap<String, String> v_pais=countries.get(position);
				 if(v_pais!=null) {
					 P2tPrefix.setText(v_pais.get("Prefix"));
					 P2tCountry.setText(v_pais.get("Name"));		 
					 dialog.cancel();
				 }
			 } 
			});
	       
	        
	        m_adapter = new countrysadapter(this, R.layout.dialogopaislinea, countries);
	        lpaises.setAdapter(m_adapter);
	        dialog.show();
	 }
	 
	 /**
	  * The values are fractions of the parent's width: 1.0 starts the view one full width to the
	  * right and 0.0 ends at its place, over 250 ms with acceleration. The other three animations
	  * mirror this.
	  */
	 private Animation inFromRightAnimation() {
			Animation inFromRight = new TranslateAnimation(Animation.RELATIVE_TO_PARENT,  +1.0f, Animation.RELATIVE_TO_PARENT,  0.0f,
			Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,   0.0f);
			inFromRight.setDuration(250);
			inFromRight.setInterpolator(new AccelerateInterpolator());
			return inFromRight;
		}

		private Animation outToLeftAnimation() {
			Animation outtoLeft = new TranslateAnimation(Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,  -1.0f,
			Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,   0.0f);
			outtoLeft.setDuration(250);
			outtoLeft.setInterpolator(new AccelerateInterpolator());
			return outtoLeft;
		}

		private Animation inFromLeftAnimation() {
			Animation inFromLeft = new TranslateAnimation(Animation.RELATIVE_TO_PARENT,  -1.0f, Animation.RELATIVE_TO_PARENT,  0.0f,
			Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,   0.0f);
			inFromLeft.setDuration(250);
			inFromLeft.setInterpolator(new AccelerateInterpolator());
			return inFromLeft;
		}

		private Animation outToRightAnimation() {
			Animation outtoRight = new TranslateAnimation(Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,  +1.0f,
			Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,   0.0f);
			outtoRight.setDuration(250);
			outtoRight.setInterpolator(new AccelerateInterpolator());
			return outtoRight;
		}

	    /**
	     * Submits the registration off the main thread and, on success, saves the account locally
	     * and moves on to the chat list.
	     */
	    protected class RegisterUserTask extends AsyncTask<View, Integer, RegisterResponse> {

	            private ProgressDialog pd = null;

	            @Override
	            protected void onPreExecute() {

	            	// Indeterminate and not cancelable, so the user cannot leave the summary page
	            	// while the request runs.
	            	pd = ProgressDialog.show(Register.this, getResources().getString(R.string.Registrodeusuario), getResources().getString(R.string.ConectadoconHushHush), true, false);
	            }

	            @Override
	            protected RegisterResponse doInBackground(View... parametro) {
	                
	                String passwd=password1;
	                String telfCompleto="";
	                
	                
	                // Builds the full number from the page-three prefix and the field, removing
	                // spaces. For example, "+34" and "600 11 22" give "+346001122"; a "+" is added
	                // only if none is present.
	                if(P3eMobile.getText().toString().trim().length()>0) {
	                	telfCompleto=(P3tPrefix.getText().toString() + P3eMobile.getText().toString()).replaceAll(" ","");
	                }
	                
	                
	                if(telfCompleto.length()>0 && !telfCompleto.contains("+"))
	                	telfCompleto="+"+telfCompleto;	                
	                
	                String v_nombre=P2eName.getText().toString().trim();
		            String v_tlf=telfCompleto;
		            String v_tlfPrefix=P3tPrefix.getText().toString();
	                
	                // Returns null when the server cannot be reached; onPostExecute treats that as
	                // a connection failure.
	                RegisterResponse v_result=JsonServiceAccessor.doRegisterSecure(v_nombre, passwd, v_tlf, P3eMMail.getText().toString(), v_tlfPrefix, getResources().getConfiguration().locale.getLanguage(),usr_private,Register.this);
	               
	                return v_result;
	            }

	            @Override
	            protected void onProgressUpdate(Integer... values) {
	            }

	            @Override
	            protected void onPostExecute(RegisterResponse result) {
	                super.onPostExecute(result);
	                // Dismissed first so the dialog closes on every outcome.
	                pd.dismiss();
	                if (result == null){
	                	Comunes.showCustomToast(Register.this,R.drawable.icn_not_allowed,getString(R.string.Nosehapodidoconectarconelservidor), Toast.LENGTH_LONG);
	                } else {
	                	
	                    	// "0" is the success code. Every other result is matched by its
	                    	// "ERROR:" prefix below.
	                    	if ("0".equals(result.getResult())) {//Registro correcto
		                    	try {
		                	        String passwd=password1;
		                    		// Only the hash of the PIN is kept in the local user record.
		                    		String passwordhash = HHCifrador.hashPassword(passwd.getBytes());
		                    		passwd=passwordhash;
		                    		
		                    		Usuario user=new Usuario();
		                    		user.setUsrId(result.getUsrId());
		                    		user.setUsrLogin(P2eName.getText().toString().trim());
		                    		user.setUsrPass(passwd);
		                    		user.setUsrTlf(P3eMobile.getText().toString());
		                    		// The prefix is stored only when a country name is set, and it
		                    		// is normalised to start with "+".
		                    		if(P2tCountry.getText().toString().length()>0) {
		                    			if(P3tPrefix.getText().toString().startsWith("+"))
		                    				user.setTlfPref(P3tPrefix.getText().toString());
		                    			else
		                    				user.setTlfPref("+"+P3tPrefix.getText().toString());
		                    		}
		                    			
		                    		user.setUsrMail(P3eMMail.getText().toString());
		                    		user.setUsrPrivate(usr_private);
		                    		
		                        	// Deletes every stored user before adding this one, so the
		                        	// local store holds this account alone.
		                        	PrireRa.getSqllite().deleteUsers();
		                        	PrireRa.getSqllite().addUser(user);
		                        	PrireRa.v_usuario=user;
		                        	
		                        	
	                        		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Register.this); 
	                        		SharedPreferences.Editor editor = prefs.edit();
	                        		// Records whether the chosen password is a PIN, as judged by
	                        		// Comunes.checkPasswordIsPin.
	                        		editor.putBoolean("passwordPin", Comunes.checkPasswordIsPin(password1));
	                        		editor.commit();
	                        		
	                        		// Navigation is posted through the handler instead of being
	                        		// started here directly.
	                        		if(handlerRespuesta!=null){
		                        		Message msg=Message.obtain();
		                        		msg.arg1=1; //Login correcto.
		                        		handlerRespuesta.sendMessage(msg);
	                        		}
		                    	} catch(Exception e){MyLog.printStackTrace(e);}
		                        
		                    } else if (result.getResult().startsWith("ERROR:10")){
		                    	// Each server error code maps to a message: 10 for an unknown
		                    	// device, 20 for a user id already in use, 40 for a missing phone
		                    	// and e-mail, and 30, 50 and 60 for a phone or e-mail already in
		                    	// use.
		                    	Comunes.showCustomToast(Register.this,R.drawable.icn_not_allowed,getString(R.string.Noexisteeldispositivo), Toast.LENGTH_LONG);
		                    } else if (result.getResult().startsWith("ERROR:20")){
		                    	Comunes.showCustomToast(Register.this,R.drawable.icn_not_allowed,getString(R.string.Eseidentificadordeusuarioyaestaenuso), Toast.LENGTH_LONG);
		                    } else if (result.getResult().startsWith("ERROR:30")){
		                    	Comunes.showCustomToast(Register.this,R.drawable.icn_not_allowed,getString(R.string.Ndetelfonoocorreoestaenuso), Toast.LENGTH_LONG);
		                    } else if (result.getResult().startsWith("ERROR:40")){
		                    	Comunes.showCustomToast(Register.this,R.drawable.icn_not_allowed,getString(R.string.Debeindicaruntelefonoouncorreo), Toast.LENGTH_LONG);
		                    } else if (result.getResult().startsWith("ERROR:50")){
		                    	Comunes.showCustomToast(Register.this,R.drawable.icn_not_allowed,getString(R.string.Ndetelfonoocorreoestaenuso), Toast.LENGTH_LONG);
		                    } else if (result.getResult().startsWith("ERROR:60")){
		                    	Comunes.showCustomToast(Register.this,R.drawable.icn_not_allowed,getString(R.string.Ndetelfonoocorreoestaenuso), Toast.LENGTH_LONG);
		                    }
		                    
	                } //(result == null)
	                
	            
	            }//onpostExecute()

	            @Override
	            protected void onCancelled() {
	                super.onCancelled();
	                MyLog.i("ServiceLogin", "onCancelled()");
	            }

	        }//class RegisterUserTask	

	    
	    
	//////////This adapter implements the sectionindexer interface	    
	public class countrysadapter extends ArrayAdapter<HashMap<String,String>> implements SectionIndexer {
		  
		  /**
		   * The list given at construction, used to compute the section of a position.
		   */
		  private List<HashMap<String,String>> items;
		  
		  /**
		   * Maps each upper-cased first letter to the index of the first country starting with it.
		   */
		  HashMap<String, Integer> alphaIndexer;
		  String[] sections;
		  
		  public countrysadapter(Context context, int textViewResourceId, List<HashMap<String,String>> listacountrys) {
		   super(context, textViewResourceId, listacountrys);
		   this.items = listacountrys;
		   alphaIndexer = new HashMap<String, Integer>();
	       int size = items.size();
	       
		  // For example, for "Albania", "Algeria" and "Belgium" the map becomes A→0 and B→2,
		  // because a letter's first index is never overwritten.
		  for (int x = 0; x < size; x++) {
			  String ch = items.get(x).get("Name").substring(0, 1);
	    	  // get the first letter of the country
	    	  ch = ch.toUpperCase();
	   	  
	    	  // keep only the first position of each letter
	    	  if(!alphaIndexer.containsKey(ch))
	    		  alphaIndexer.put(ch, x);
	      }
	  
		  Set<String> sectionLetters = alphaIndexer.keySet();
	  
		  // create a list from the set to sort
		  ArrayList<String> sectionList = new ArrayList<String>(sectionLetters);
	  
		  // Sorted letters become the sections, so section i is the i-th letter alphabetically,
		  // for example ["A","B"].
		  Collections.sort(sectionList);
		  sections = new String[sectionList.size()];
		  sectionList.toArray(sections);
	     }
		  @Override
		  public View getView(int position, View convertView, ViewGroup parent) {
			   // Reuses a recycled row when the list offers one and inflates a new row otherwise.
			   View v = convertView;
			   if (v == null) {
				   LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				   v = vi.inflate(R.layout.dialogopaislinea, null);
			   }
	   
			   // Reads from the activity's countries list, which is the same list passed to this
			   // adapter from seleccionapais.
			   HashMap<String,String> o = countries.get(position);
			   if (o != null) {
				   TextView tname = (TextView) v.findViewById(R.id.tname);
				   tname.setText(o.get("Name"));
				   
				   TextView tprefix = (TextView) v.findViewById(R.id.tprefix);
				   tprefix.setText("+"+o.get("Prefix"));
			   }
		   return v;
		  }
		  
		  
		  public int getPositionForSection(int section) {
			  // Gives the first row for a section, for example section 1 ("B") gives 2. An index
			  // past the last section is returned unchanged as the position.
			  return section < sections.length ? alphaIndexer.get(sections[section]).intValue(): section;
		  }
	
		  
		  public int getSectionForPosition(int position) {
		// Finds the section of a row by its first letter, for example row 1 ("Algeria") gives 0.
		return Arrays.asList(sections).indexOf(items.get(position).get("Name").substring(0,1).toUpperCase());
		}
	
		  public Object[] getSections() {
		    return sections;
		  }

	}
		
		
	
	public boolean isValidEmail(CharSequence target) {
	    // False for null or empty input; otherwise the whole text must match the platform's e-mail
	    // pattern.
	    return (target != null && target.length() > 0 && Patterns.EMAIL_ADDRESS.matcher(target).matches());
	}

	@Override
	public void numericPasswordEntered(String pass) {
		// State 1 stores the first PIN and slides to the confirmation page. State 2 compares the
		// repeat: a mismatch shows a message and stays on the page, while a match advances to the
		// privacy page. In state 0 entries are ignored.
		if(passwordRequested==1) {
			password1=pass;
			passwordRequested=2;
			avanzaPagina();
		}
		else if(passwordRequested==2) {
			password2=pass;
			// Only password2 is cleared on a mismatch, so the next entry is compared again against
			// the same first PIN.
			if(!(password1.equals(password2))) {
				Comunes.showCustomToast(this,R.drawable.icn_not_allowed,getResources().getString(R.string.Lasclaveshandeseridenticas), Toast.LENGTH_SHORT);
				password2="";
			} else
				avanzaPagina();
			
		}
		
	}
}
