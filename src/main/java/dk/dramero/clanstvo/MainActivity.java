/*
 * A single Android activity that signs a member in with a mobile number and date of birth, keeps
 * the returned session token through SessionStore, and draws home, payments and profile tabs from
 * a JSON dashboard fetched from one HTTP endpoint. Every request runs on a one-thread executor,
 * and its reply is posted back to the main looper, where the dashboard field and the views change.
 * Each screen is rebuilt from scratch by createShell, which replaces the content view and resets
 * the content and bottomBar fields, so the render methods run only after it. A 401 reply clears
 * the token and returns to login. Push registration and logout use Firebase Messaging and
 * MobileApiClient when the Firebase string resources are filled in.
 */
package dk.dramero.clanstvo;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MainActivity extends Activity {
/**
 * The dashboard is read with a GET that carries the action as a query parameter. Login and payment
 * requests are POSTed to the same URL as a JSON body with an "action" field.
 */
private static final String API_URL="https://members.example/clanstvo/mobile_api.php";
/**
 * The code only compares this request code in onRequestPermissionsResult, so any int not used by
 * another request would do.
 */
private static final int REQUEST_NOTIFICATIONS=712;
/**
 * The palette is shared by all screens, and TEAL also colours the status bar in onCreate.
 */
private static final int TEAL=Color.rgb(18,78,80); private static final int TEAL_LIGHT=Color.rgb(232,244,242); private static final int GOLD=Color.rgb(196,153,75); private static final int INK=Color.rgb(35,50,52); private static final int MUTED=Color.rgb(105,122,123); private static final int BACKGROUND=Color.rgb(246,248,247);
/**
 * dashboard holds the last "dashboard" object from the server and is null whenever no member data
 * is on screen: before the first load, after logout and after a 401. The input fields, messageView
 * and loginButton exist only once showLogin has run. bottomBar is null on screens without tabs.
 */
private EditText birthInput; private LinearLayout bottomBar; private LinearLayout content; private JSONObject dashboard; private Button loginButton; private TextView messageView; private EditText mobileInput; private boolean refreshingDashboard; private LinearLayout root;
/**
 * With a single thread, requests run one at a time in the order they were queued. mainHandler
 * brings each reply back to the UI thread, since views and the dashboard field are only touched
 * there.
 */
private final ExecutorService network=Executors.newSingleThreadExecutor(); private final Handler mainHandler=new Handler(Looper.getMainLooper()); private String selectedTab="home";

/**
 * When a stored token is found, the login screen is skipped and the dashboard is fetched at once.
 * The update check runs in either case. The light navigation bar flag keeps the navigation icons
 * readable on the white bar.
 */
@Override protected void onCreate(Bundle state){super.onCreate(state); getWindow().setStatusBarColor(TEAL); getWindow().setNavigationBarColor(Color.WHITE); getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR); String token=readToken(); if(token==null)showLogin(null); else {showLoading(); loadDashboard(token);} Updater.INSTANCE.check(this,true);}
/**
 * shutdownNow drops queued requests and interrupts the running one, so no network work continues
 * for an activity that is gone.
 */
@Override protected void onDestroy(){network.shutdownNow(); super.onDestroy();}
/**
 * On first start onResume follows onCreate while dashboard is still null, so the initial load is
 * not requested twice.
 */
@Override protected void onResume(){super.onResume(); if(dashboard!=null)refreshDashboard();}
/**
 * setIntent matters because login and loadDashboard later call getIntent. A destination that
 * arrives before the dashboard is loaded is applied when loading finishes.
 */
@Override protected void onNewIntent(Intent intent){super.onNewIntent(intent); setIntent(intent); if(dashboard!=null)applyNotificationDestination(intent);}

/**
 * Each call throws away the whole previous view tree. Views created earlier, including those held
 * by pending callbacks, are no longer on screen.
 */
private void createShell(boolean signedIn){
root=new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(BACKGROUND); setContentView(root);
LinearLayout header=new LinearLayout(this); header.setOrientation(LinearLayout.VERTICAL); header.setPadding(dp(24),dp(20),dp(24),dp(18)); header.setBackgroundColor(TEAL);
TextView brand=text("PRIMJER ZAJEDNICA",12,Color.rgb(197,220,213),true); brand.setLetterSpacing(0.12f); header.addView(brand);
TextView title=text(signedIn?"Članski prostor":"Dobro došli",24,Color.WHITE,true); LinearLayout.LayoutParams tp=params(-1,-2); tp.topMargin=dp(5); header.addView(title,tp); root.addView(header);
// The height of 0 with weight 1 lets the scroll area fill whatever space is left between the
// header and the optional bottom bar.
ScrollView scroll=new ScrollView(this); scroll.setFillViewport(true); content=new LinearLayout(this); content.setOrientation(LinearLayout.VERTICAL); content.setPadding(dp(20),dp(20),dp(20),dp(24)); scroll.addView(content); root.addView(scroll,new LinearLayout.LayoutParams(-1,0,1));
// Screens built with signedIn false get no bottom bar. updateBottomBar and selectTab check for
// null before touching it.
if(signedIn){bottomBar=new LinearLayout(this); bottomBar.setGravity(Gravity.CENTER); bottomBar.setPadding(dp(8),dp(8),dp(8),dp(8)); bottomBar.setBackgroundColor(Color.WHITE); root.addView(bottomBar);} else bottomBar=null;
}
private void showLoading(){createShell(false); content.setGravity(Gravity.CENTER); content.addView(text("Povezivanje sa serverom…",16,MUTED,false));}
/**
 * Because the input fields are recreated, any text typed earlier is lost. A null error shows an
 * empty message line.
 */
private void showLogin(String error){
createShell(false); LinearLayout welcomeCard=addCard(content,TEAL_LIGHT); welcomeCard.addView(text("Prijavite se",21,TEAL,true));
TextView intro=text("Vaš članski pregled i članarina, povezani direktno sa serverom Primjer Zajednice.",15,MUTED,false); LinearLayout.LayoutParams ip=params(-1,-2); ip.topMargin=dp(8); welcomeCard.addView(intro,ip);
addLabel(content,"Broj mobitela"); mobileInput=input("npr. 12 34 56 78",InputType.TYPE_CLASS_PHONE); content.addView(mobileInput,params(-1,dp(54)));
addLabel(content,"Datum rođenja"); birthInput=input("dd-mm-yyyy",InputType.TYPE_CLASS_DATETIME|InputType.TYPE_DATETIME_VARIATION_DATE); content.addView(birthInput,params(-1,dp(54)));
TextView hint=text("Koristite iste podatke kao za prijavu na članski portal.",13,MUTED,false); LinearLayout.LayoutParams hp=params(-1,-2); hp.topMargin=dp(9); content.addView(hint,hp);
messageView=text(error==null?"":error,14,Color.rgb(170,55,45),true); LinearLayout.LayoutParams mp=params(-1,-2); mp.topMargin=dp(14); content.addView(messageView,mp);
// The button is disabled while a login request is in flight and re-enabled on every reply path.
loginButton=button("Prijavi se",TEAL); LinearLayout.LayoutParams bp=params(-1,dp(54)); bp.topMargin=dp(16); content.addView(loginButton,bp); loginButton.setOnClickListener(v -> login());
birthInput.setOnEditorActionListener((v,actionId,event) -> {if(actionId==EditorInfo.IME_ACTION_DONE){login(); return true;} return false;});
}
/**
 * This always opens on the home tab after a full load or a login. Later refreshes keep the tab the
 * user picked.
 */
private void showHome(JSONObject data){dashboard=data; selectedTab="home"; createShell(true); updateBottomBar(); if("profile".equals(selectedTab))renderProfile(); else if("payments".equals(selectedTab))renderPayments(); else renderHome();}

private void renderHome(){
// optInt gives 0 when current_year is missing. findPayment then looks for that year, and when
// there is no match the card shows the unpaid label with a fee of 0.
content.removeAllViews(); JSONObject member=dashboard.optJSONObject("member"); JSONArray payments=dashboard.optJSONArray("payments"); int year=dashboard.optInt("current_year"); JSONObject current=findPayment(payments,year);
String status=current==null?"unpaid":current.optString("status","unpaid"); int fee=current==null?0:current.optInt("fee");
content.addView(text("Esselamu alejkum,",14,MUTED,true));
TextView name=text(member==null?"":member.optString("name"),25,INK,true); LinearLayout.LayoutParams np=params(-1,-2); np.topMargin=dp(4); content.addView(name,np);
// Only "paid" and "pending" get their own card colour. Any other status, for example "refunded",
// gets INK and the unpaid label.
int cardColor="paid".equals(status)?TEAL:"pending".equals(status)?Color.rgb(140,104,36):INK; LinearLayout statusCard=addCard(content,cardColor);
TextView cardTitle=text("ČLANARINA "+year,12,Color.rgb(225,232,228),true); cardTitle.setLetterSpacing(0.1f); statusCard.addView(cardTitle);
TextView cardStatus=text(statusLabel(status),24,Color.WHITE,true); LinearLayout.LayoutParams sp=params(-1,-2); sp.topMargin=dp(8); statusCard.addView(cardStatus,sp);
TextView amount=text(fee+" DKK",15,Color.rgb(225,232,228),false); LinearLayout.LayoutParams ap=params(-1,-2); ap.topMargin=dp(5); statusCard.addView(amount,ap);
sectionTitle("Brzi pristup"); Button payButton=button("Pregled članarine",GOLD); content.addView(payButton,params(-1,dp(52))); payButton.setOnClickListener(v -> selectTab("payments"));
// Home rows are shown without pay buttons. Null array entries are skipped.
sectionTitle("Vaša plaćanja"); if(payments!=null){for(int i=0;i<payments.length();i++){JSONObject p=payments.optJSONObject(i); if(p!=null)addPaymentRow(p,false);}}
TextView note=text("Podaci se učitavaju sigurno sa servera.",12,MUTED,false); LinearLayout.LayoutParams lp=params(-1,-2); lp.topMargin=dp(14); content.addView(note,lp);
}
private void renderPayments(){
content.removeAllViews(); content.addView(text("Pregled članarine po godinama.",15,MUTED,false));
// Rows on this tab get a pay button for every year that is not paid, pending years included.
JSONArray payments=dashboard.optJSONArray("payments"); if(payments!=null){for(int i=0;i<payments.length();i++){JSONObject p=payments.optJSONObject(i); if(p!=null)addPaymentRow(p,true);}}
TextView note=text("Uplate se evidentiraju na serveru. Nakon plaćanja, administrator potvrđuje članarinu.",13,MUTED,false); LinearLayout.LayoutParams lp=params(-1,-2); lp.topMargin=dp(18); content.addView(note,lp);
}
private void renderProfile(){
content.removeAllViews(); JSONObject member=dashboard.optJSONObject("member");
LinearLayout profileCard=addCard(content,Color.WHITE); profileCard.addView(text("Članski profil",20,TEAL,true));
addLabel(profileCard,"Ime i prezime"); profileCard.addView(text(member==null?"":member.optString("name"),16,INK,false));
addLabel(profileCard,"Članski broj"); profileCard.addView(text(member==null?"":member.optString("member_id"),15,MUTED,false));
LinearLayout notificationsCard=addCard(content,TEAL_LIGHT); notificationsCard.addView(text("Obavijesti",18,TEAL,true));
// When the "push" object is missing, both flags are false and the not-configured message is shown.
// The enable button is added in every case.
JSONObject push=dashboard.optJSONObject("push"); boolean pushReady=push!=null&&push.optBoolean("native_ready"); boolean deviceRegistered=push!=null&&push.optBoolean("device_registered");
String pushMessage=!pushReady?"Native push još nije podešen na serveru. Potrebna je Firebase FCM konfiguracija.":deviceRegistered?"Račun ima registrovane uređaje za obavijesti džemata.":"Uključite obavijesti na ovom uređaju da biste dobijali podsjetnike i važne poruke.";
TextView pushText=text(pushMessage,14,MUTED,false); LinearLayout.LayoutParams pp=params(-1,-2); pp.topMargin=dp(8); notificationsCard.addView(pushText,pp);
Button enablePush=button("Uključi push obavijesti",TEAL); LinearLayout.LayoutParams pushButtonParams=params(-1,dp(48)); pushButtonParams.topMargin=dp(14); notificationsCard.addView(enablePush,pushButtonParams); enablePush.setOnClickListener(v -> enablePushNotifications());
Button logout=button("Odjavi se",Color.rgb(160,61,54)); LinearLayout.LayoutParams lp=params(-1,dp(52)); lp.topMargin=dp(20); content.addView(logout,lp); logout.setOnClickListener(v -> logout());
}
/**
 * Rows are always appended to content, whichever screen called this method.
 */
private void addPaymentRow(JSONObject p,boolean showAction){
final int year=p.optInt("year"); final String status=p.optString("status","unpaid"); final int fee=p.optInt("fee");
LinearLayout row=new LinearLayout(this); row.setGravity(Gravity.CENTER_VERTICAL); row.setOrientation(LinearLayout.HORIZONTAL); row.setPadding(dp(14),dp(13),dp(14),dp(13)); row.setBackground(background(Color.WHITE,16)); LinearLayout.LayoutParams rowParams=params(-1,-2); rowParams.topMargin=dp(9); content.addView(row,rowParams);
LinearLayout labels=new LinearLayout(this); labels.setOrientation(LinearLayout.VERTICAL);
// A row whose year equals the dashboard's current_year gets the extra this-year marker after the
// number.
TextView yearText=text(year+(year==dashboard.optInt("current_year")?"  ·  Ova godina":""),16,INK,true); labels.addView(yearText);
TextView amount=text(fee+" DKK  ·  "+statusLabel(status),13,"paid".equals(status)?TEAL:MUTED,false); LinearLayout.LayoutParams ap=params(-1,-2); ap.topMargin=dp(4); labels.addView(amount,ap);
row.addView(labels,new LinearLayout.LayoutParams(0,-2,1));
// The button is passed along so requestPayment can disable it for the length of the request.
if(showAction && !"paid".equals(status)){Button pay=button("Plati",GOLD); LinearLayout.LayoutParams bp=params(dp(82),dp(42)); bp.leftMargin=dp(10); row.addView(pay,bp); pay.setOnClickListener(v -> requestPayment(year,pay));}
}
/**
 * The three buttons are rebuilt on each call so that their colours follow selectedTab.
 */
private void updateBottomBar(){ if(bottomBar==null)return; bottomBar.removeAllViews(); addNavButton("home","Pregled"); addNavButton("payments","Članarina"); addNavButton("profile","Profil"); }
/**
 * Width 0 with weight 1 splits the bar into three equal parts.
 */
private void addNavButton(String id,String label){ Button b=new Button(this); b.setAllCaps(false); b.setText(label); b.setTextSize(13); b.setTextColor(selectedTab.equals(id)?TEAL:MUTED); b.setBackgroundColor(Color.TRANSPARENT); bottomBar.addView(b,new LinearLayout.LayoutParams(0,dp(48),1)); b.setOnClickListener(v -> selectTab(id)); }
/**
 * Switching tabs only redraws from the cached dashboard. It sends no request.
 */
private void selectTab(String tab){ selectedTab=tab; if(bottomBar!=null)updateBottomBar(); if("payments".equals(tab))renderPayments(); else if("profile".equals(tab))renderProfile(); else renderHome(); }

private void login(){
// The only check is that both fields are non-empty. The format is left to the server.
String mobile=mobileInput.getText().toString().trim(); String dob=birthInput.getText().toString().trim(); if(mobile.isEmpty()||dob.isEmpty()){messageView.setText("Unesite broj mobitela i datum rođenja."); return;}
// The button is re-enabled on the failure path as well, otherwise the form would stay locked.
hideKeyboard(); loginButton.setEnabled(false); messageView.setText("Provjera podataka…"); JSONObject payload=new JSONObject(); try{payload.put("action","login");payload.put("mobile",mobile);payload.put("date_of_birth",dob);}catch(Exception e){loginButton.setEnabled(true); messageView.setText("Prijava nije uspjela. Pokušajte ponovo."); return;}
// Success needs a non-empty token that was saved. If saving fails, the user stays on the login
// screen. A reply without an embedded dashboard falls back to a separate GET, and a pending
// notification destination is applied once home is shown.
network.execute(() -> {JSONObject response=post(payload,null); mainHandler.post(() -> {loginButton.setEnabled(true); if(response==null || !response.optBoolean("success")){messageView.setText(response==null?"Server nije dostupan. Provjerite internet.":response.optString("message","Prijava nije uspjela.")); return;} String token=response.optString("token",""); if(token.isEmpty() || !writeToken(token)){messageView.setText("Sigurna prijava se nije mogla sačuvati na ovom uređaju."); return;} JSONObject data=response.optJSONObject("dashboard"); if(data==null){showLoading(); loadDashboard(token);} else {showHome(data); applyNotificationDestination(getIntent());}});});
}
private void loadDashboard(String token){
// A null reply, caused by a network failure or unreadable JSON, shows the error screen and keeps
// the token so that retry works. A 401 clears the token. A success that carries no dashboard is
// treated as a broken session and also sends the user back to login.
network.execute(() -> {JSONObject response=getDashboard(token); mainHandler.post(() -> {if(response==null){showServerError("Server trenutno nije dostupan. Provjerite internet i pokušajte ponovo.",token); return;} if(!response.optBoolean("success")){if(response.optInt("_http_status")==401){clearToken(); showLogin(response.optString("message","Prijavite se ponovo."));} else showServerError(response.optString("message","Podaci trenutno nisu dostupni."),token); return;} JSONObject data=response.optJSONObject("dashboard"); if(data==null){clearToken(); showLogin("Podaci člana nisu dostupni. Prijavite se ponovo."); return;} showHome(data); applyNotificationDestination(getIntent());});});
}
/**
 * Unlike loadDashboard, a successful reply without a dashboard is ignored here and the session
 * stays open.
 */
private void refreshDashboard(){
// The flag stops repeated onResume calls from queuing overlapping refreshes. It is only read and
// cleared on the main thread. A reply for a token that is no longer stored is dropped. A 401 ends
// the session, while any other failure keeps the current dashboard and shows only a toast.
String token=readToken(); if(token==null || refreshingDashboard)return; refreshingDashboard=true; network.execute(() -> {JSONObject response=getDashboard(token); mainHandler.post(() -> {refreshingDashboard=false; if(!token.equals(readToken()))return; if(response!=null&&response.optBoolean("success")){JSONObject updated=response.optJSONObject("dashboard"); if(updated==null)return; dashboard=updated; if("payments".equals(selectedTab))renderPayments(); else if("profile".equals(selectedTab))renderProfile(); else renderHome();} else if(response!=null&&response.optInt("_http_status")==401){clearToken(); dashboard=null; showLogin(response.optString("message","Prijavite se ponovo."));} else {Toast.makeText(this,"Nije moguće osvježiti podatke sa servera.",Toast.LENGTH_LONG).show();}});});
}
/**
 * Retry reuses the token captured when the error occurred. It does not read storage again.
 */
private void showServerError(String message,String token){createShell(false); LinearLayout card=addCard(content,Color.WHITE); card.addView(text("Nema veze sa serverom",20,TEAL,true)); TextView detail=text(message,15,MUTED,false); LinearLayout.LayoutParams dp=params(-1,-2); dp.topMargin=dp(8); card.addView(detail,dp); Button retry=button("Pokušaj ponovo",TEAL); LinearLayout.LayoutParams rp=params(-1,dp(52)); rp.topMargin=dp(16); content.addView(retry,rp); retry.setOnClickListener(v -> {showLoading(); loadDashboard(token);}); Button out=button("Odjavi se",Color.rgb(160,61,54)); LinearLayout.LayoutParams op=params(-1,dp(52)); op.topMargin=dp(10); content.addView(out,op); out.setOnClickListener(v -> logout());}
/**
 * Only the "payments" value is acted on. The extra is removed so that a later load with the same
 * intent does not jump to payments again.
 */
private void applyNotificationDestination(Intent intent){if(intent==null||!"payments".equals(intent.getStringExtra("destination")))return; intent.removeExtra("destination"); selectTab("payments");}
private void requestPayment(int year,Button button){
// The updated dashboard is applied only if the same session is still stored. The returned link is
// opened only when it uses https and its host matches the one host the code accepts, compared
// without case. A missing payment_url parses to a Uri with no scheme and shows the bad-address
// toast. The toast for a missing payment app covers the case where no app can handle the link.
String token=readToken(); if(token==null){showLogin("Sesija je istekla. Prijavite se ponovo."); return;} button.setEnabled(false); JSONObject payload=new JSONObject(); try{payload.put("action","request_payment");payload.put("year",year);}catch(Exception e){button.setEnabled(true);return;} network.execute(() -> {JSONObject response=post(payload,token); mainHandler.post(() -> {button.setEnabled(true); if(response==null||!response.optBoolean("success")){if(response!=null&&response.optInt("_http_status")==401){clearToken(); dashboard=null; showLogin(response.optString("message","Prijavite se ponovo."));} else Toast.makeText(this,response==null?"Server nije dostupan.":response.optString("message","Plaćanje nije pokrenuto."),Toast.LENGTH_LONG).show(); return;} JSONObject updated=response.optJSONObject("dashboard"); if(updated!=null&&token.equals(readToken())){dashboard=updated; renderPayments();} String link=response.optString("payment_url",""); Uri uri=Uri.parse(link); if("https".equalsIgnoreCase(uri.getScheme())&&"mobilepay.dk".equalsIgnoreCase(uri.getHost())){try{startActivity(new Intent(Intent.ACTION_VIEW,uri));}catch(Exception e){Toast.makeText(this,"Nije pronađena aplikacija za plaćanje.",Toast.LENGTH_LONG).show();}} else Toast.makeText(this,"Server je vratio neispravnu adresu plaćanja.",Toast.LENGTH_LONG).show();});});
}
/**
 * The local token is cleared before the server is told. When Firebase is configured, the server
 * logout is sent once the push-token fetch completes, with that token when it succeeded, so that the
 * device can be unregistered with it.
 */
private void logout(){String token=readToken(); clearToken(); if(token!=null){if(initializeFirebaseIfConfigured())FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task->network.execute(()->MobileApiClient.logout(token,task.isSuccessful()?task.getResult():null))); else network.execute(()->MobileApiClient.logout(token,null));} dashboard=null; showLogin(null);}

/**
 * From API 33 the notification permission must be granted at runtime. After the request, the flow
 * continues in onRequestPermissionsResult, while older versions register straight away.
 */
private void enablePushNotifications(){if(!initializeFirebaseIfConfigured()){Toast.makeText(this,"Firebase još nije konfigurisan za ovu aplikaciju.",Toast.LENGTH_LONG).show(); return;} if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.TIRAMISU&&ContextCompat.checkSelfPermission(this,Manifest.permission.POST_NOTIFICATIONS)!=PackageManager.PERMISSION_GRANTED){requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS},REQUEST_NOTIFICATIONS);return;} registerPushToken();}
/**
 * The session token is read before the asynchronous Firebase call. The refreshed dashboard
 * replaces the stored one while that session is still signed in, but the screen is redrawn only if
 * the profile tab is still selected.
 */
private void registerPushToken(){String session=readToken(); if(session==null){Toast.makeText(this,"Prijavite se ponovo.",Toast.LENGTH_LONG).show();return;} FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task->{if(!task.isSuccessful()||task.getResult()==null){Toast.makeText(this,"Push token nije dostupan. Provjerite Firebase postavke.",Toast.LENGTH_LONG).show();return;} network.execute(()->{boolean ok=MobileApiClient.registerDevice(session,task.getResult()); JSONObject updated=ok?getDashboard(session):null; mainHandler.post(()->{Toast.makeText(this,ok?"Push obavijesti su uključene.":"Server nije mogao registrovati uređaj. Provjerite Firebase postavke.",Toast.LENGTH_LONG).show(); JSONObject data=updated==null?null:updated.optJSONObject("dashboard"); if(data!=null&&session.equals(readToken())){dashboard=data; if("profile".equals(selectedTab))renderProfile();}});});});}
/**
 * All four resources must be non-empty after trimming, even when an app already exists. The
 * default app is set up at most once, and the result reports whether any FirebaseApp exists
 * afterwards.
 */
private boolean initializeFirebaseIfConfigured(){String project=getString(R.string.firebase_project_id).trim(); String sender=getString(R.string.firebase_sender_id).trim(); String app=getString(R.string.firebase_app_id).trim(); String key=getString(R.string.firebase_api_key).trim(); if(project.isEmpty()||sender.isEmpty()||app.isEmpty()||key.isEmpty())return false; if(FirebaseApp.getApps(this).isEmpty()){FirebaseOptions options=new FirebaseOptions.Builder().setProjectId(project).setGcmSenderId(sender).setApplicationId(app).setApiKey(key).build(); FirebaseApp.initializeApp(this,options);}return !FirebaseApp.getApps(this).isEmpty();}
/**
 * Only the first result is checked, since one permission was requested. An empty result array,
 * which Android returns when the request is cancelled, counts as a denial.
 */
@Override public void onRequestPermissionsResult(int requestCode,String[] permissions,int[] grantResults){super.onRequestPermissionsResult(requestCode,permissions,grantResults); if(requestCode!=REQUEST_NOTIFICATIONS)return; if(grantResults.length>0&&grantResults[0]==PackageManager.PERMISSION_GRANTED)registerPushToken(); else Toast.makeText(this,"Dozvolite obavijesti u Android postavkama da biste ih primali.",Toast.LENGTH_LONG).show();}

/**
 * Any exception, a bad JSON body included, becomes null, which callers show as no connection. Both
 * timeouts are 12 seconds, so a dead server blocks the single worker for up to about 24 seconds.
 */
private JSONObject getDashboard(String token){HttpURLConnection c=null; try{URL u=new URL(API_URL+"?action=dashboard");c=(HttpURLConnection)u.openConnection();c.setRequestMethod("GET");c.setConnectTimeout(12000);c.setReadTimeout(12000);c.setRequestProperty("Accept","application/json");c.setRequestProperty("Authorization","Bearer "+token);return readResponse(c);}catch(Exception ex){return null;}finally{if(c!=null)c.disconnect();}}
/**
 * The method is static and does not touch the activity. The writer is closed before readResponse,
 * which completes the request body. A null token sends no Authorization header, as at login.
 */
static JSONObject post(JSONObject payload,String token){HttpURLConnection c=null; try{URL u=new URL(API_URL);c=(HttpURLConnection)u.openConnection();c.setRequestMethod("POST");c.setConnectTimeout(12000);c.setReadTimeout(12000);c.setDoOutput(true);c.setRequestProperty("Accept","application/json");c.setRequestProperty("Content-Type","application/json; charset=utf-8");if(token!=null)c.setRequestProperty("Authorization","Bearer "+token);try(OutputStream out=c.getOutputStream();BufferedWriter w=new BufferedWriter(new OutputStreamWriter(out,StandardCharsets.UTF_8))){w.write(payload.toString());}return readResponse(c);}catch(Exception ex){return null;}finally{if(c!=null)c.disconnect();}}
// The HTTP status is added as "_http_status" so callers can detect an expired session (401).
private static JSONObject readResponse(HttpURLConnection c) throws Exception{int code=c.getResponseCode(); InputStream in=code>=400?c.getErrorStream():c.getInputStream(); if(in==null)return null; StringBuilder b=new StringBuilder(); try(BufferedReader r=new BufferedReader(new InputStreamReader(in,StandardCharsets.UTF_8))){String line; while((line=r.readLine())!=null)b.append(line);} JSONObject out=new JSONObject(b.toString()); out.put("_http_status",code); return out;}

/**
 * A null result means there is no session, and every caller checks for it before sending a
 * request.
 */
private String readToken(){return SessionStore.load(this);}

/**
 * Login treats a false result as a failed sign-in and does not continue to the dashboard.
 */
private boolean writeToken(String token){
    return SessionStore.save(this,token);
}

/**
 * The activity's in-memory dashboard is not touched here. Callers clear it themselves where
 * needed.
 */
private void clearToken(){
    SessionStore.clear(this);
}
/**
 * The first entry whose year matches is returned. A null array, or no match, gives null.
 */
private JSONObject findPayment(JSONArray payments,int year){ if(payments==null)return null; for(int i=0;i<payments.length();i++){JSONObject p=payments.optJSONObject(i); if(p!=null&&p.optInt("year")==year)return p;} return null; }
/**
 * Any status other than "paid" or "pending", an empty one included, gets the unpaid label.
 */
private String statusLabel(String status){return "paid".equals(status)?"PLAĆENO":"pending".equals(status)?"NA ČEKANJU":"NIJE PLAĆENO";}
/**
 * These helpers build every view in code. dp rounds to the nearest pixel, so 15 dp at density 1.5
 * gives 22.5 + 0.5 = 23 px. addCard attaches the card to its parent before returning it, so
 * callers only fill it in. sectionTitle always adds to content. input sets the Next action on
 * every field.
 */
private void addLabel(LinearLayout parent,String value){TextView t=text(value,13,MUTED,true); LinearLayout.LayoutParams p=params(-1,-2); p.topMargin=dp(18); p.bottomMargin=dp(7); parent.addView(t,p);} private EditText input(String hint,int type){EditText e=new EditText(this); e.setSingleLine(true); e.setTextSize(16); e.setTextColor(INK); e.setHintTextColor(MUTED); e.setHint(hint); e.setInputType(type); e.setPadding(dp(15),0,dp(15),0); e.setBackground(background(Color.WHITE,14)); e.setImeOptions(EditorInfo.IME_ACTION_NEXT); return e;} private Button button(String label,int color){Button b=new Button(this); b.setText(label); b.setTextColor(Color.WHITE); b.setTextSize(15); b.setTypeface(Typeface.DEFAULT,Typeface.BOLD); b.setAllCaps(false); b.setBackground(background(color,14)); return b;} private TextView text(String value,int sp,int color,boolean bold){TextView t=new TextView(this); t.setText(value); t.setTextSize(sp); t.setTextColor(color); t.setTypeface(Typeface.DEFAULT,bold?Typeface.BOLD:Typeface.NORMAL); t.setLineSpacing(dp(2),1f); return t;} private void sectionTitle(String value){TextView t=text(value,17,INK,true); LinearLayout.LayoutParams p=params(-1,-2); p.topMargin=dp(23); p.bottomMargin=dp(3); content.addView(t,p);} private LinearLayout addCard(LinearLayout parent,int color){LinearLayout card=new LinearLayout(this); card.setOrientation(LinearLayout.VERTICAL); card.setPadding(dp(18),dp(17),dp(18),dp(17)); card.setBackground(background(color,20)); LinearLayout.LayoutParams p=params(-1,-2); p.bottomMargin=dp(16); parent.addView(card,p); return card;} private GradientDrawable background(int color,int radius){GradientDrawable d=new GradientDrawable(); d.setColor(color); d.setCornerRadius(dp(radius)); return d;} private LinearLayout.LayoutParams params(int width,int height){return new LinearLayout.LayoutParams(width,height);} private int dp(int value){return (int)(value*getResources().getDisplayMetrics().density+.5f);} private void hideKeyboard(){View focus=getCurrentFocus(); if(focus!=null)((InputMethodManager)getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(focus.getWindowToken(),0);}
}
