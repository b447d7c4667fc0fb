/*
 * Keeps one shared session that links locally stored records and settings with a remote backend
 * and the device's location. Network replies arrive on request-queue callbacks and are passed on
 * unparsed as numbered messages to the Handler given to setHandler. The public handle methods take
 * raw response text and turn it into EngineEvent codes for the Listener. Location comes from up to
 * three trackers plus an IP lookup; each source fills its own Location and Address fields, which
 * submitScan reads in order of precision. A scan with only an IP fix, or none, is stored and
 * flagged pending, and tracking keeps running until locatePendingScan settles it. Until a handler
 * and a listener are set, messages and events are silently dropped.
 */
package com.dorrero.android.brandmark.core.backend;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Size;

import com.dorrero.android.brandmark.Listener;
import com.dorrero.android.brandmark.core.EngineEvent;
import com.dorrero.android.brandmark.core.net.auth.AccessToken;
import com.dorrero.android.brandmark.core.net.auth.Credentials;
import com.dorrero.android.brandmark.core.db.records.AppRecord;
import com.dorrero.android.brandmark.core.db.records.Configuration2;
import com.dorrero.android.brandmark.core.db.records.DeviceInfo;
import com.dorrero.android.brandmark.core.db.records.ModelStore;
import com.dorrero.android.brandmark.core.db.records.ProductStore;
import com.dorrero.android.brandmark.core.db.records.Row;
import com.dorrero.android.brandmark.core.db.records.ScanManager;
import com.dorrero.android.brandmark.core.db.records.ScanRecord;
import com.dorrero.android.brandmark.core.db.records.TemplateStore;
import com.dorrero.android.brandmark.core.db.records.UserAccount;
import com.dorrero.android.brandmark.core.db.records.VipPhoto;
import com.dorrero.android.brandmark.core.net.request.RequestError;
import com.dorrero.android.brandmark.core.net.request.RequestQueue;
import com.dorrero.android.brandmark.core.net.request.ResponseListener;
import com.dorrero.android.brandmark.core.engine.net.toolbox.JsonRequest;
import com.dorrero.android.brandmark.core.engine.net.toolbox.VolleyQueueFactory;
import com.dorrero.android.brandmark.core.engine.parse.ProfileResponse;
import com.dorrero.android.brandmark.core.net.parser.EventParser;
import com.dorrero.android.brandmark.core.net.parser.TokenParser;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.Vector;

public class SessionManager
{

   /**
    * Created on the first getInstance call and kept from then on; the Context passed to any later
    * call is ignored.
    */
   private static SessionManager instance = null;
   /**
    * Built once by ensureCredentials from the stored account and reused; no shown code clears it.
    */
   private Credentials credentials;
   /**
    * Null or expired means getToken must start a fetch before any authorized request can go out.
    */
   AccessToken token;
   private Context context;
   private Handler handler;
   private Listener< EngineEvent > listener;
   private BrandmarkDatabaseHelper appStorage;
   private UserAccount authStore;
   private ModelStore modelStore;
   private Configuration2 configuration;
   private TemplateStore templateStore;
   private VipPhoto stringTable;
   private ProductStore productStore;
   private DeviceInfo preferences;
   private ScanManager offlineStore;
   /**
    * Copied from the progress argument of startLocationUpdates; while true, a first fix does not
    * stop tracking.
    */
   private boolean inProgress = false;
   /**
    * One fix per source; the fused, GPS and network fixes are copies taken in tracker callbacks,
    * and the IP fix is built from the IP lookup result.
    */
   private Location fusedLocation;
   private Location gpsLocation;
   private Location networkLocation;
   private Location ipLocation;
   /**
    * Each address belongs to the location of the same source and stays null until geocoding of
    * that fix succeeds.
    */
   private Address fusedAddress;
   private Address gpsAddress;
   private Address networkAddress;
   private Address ipAddress;
   /**
    * Last record given to submitScan; getBundle(-1) and locatePendingScan read it.
    */
   private ScanRecord currentScan;
   /**
    * True while a queued scan upload is in flight in the submitSurvey chain.
    */
   private boolean surveyPending;
   /**
    * True when the current scan was stored with only an IP fix or no fix, so tracking must stay on
    * until locatePendingScan runs.
    */
   private boolean scanPending;
   private boolean queuePending;
   private boolean locating;
   private int locationTimeoutMs;
   /**
    * Set once network or fused tracking starts; while it is set, startLocationUpdates(true, ...)
    * returns at once, so repeated start calls don't tear down running trackers.
    */
   private boolean networkActive;
   private FusedLocationTracker fusedTracker;
   private NetworkLocationTracker networkTracker;
   private NetworkLocationTracker gpsTracker;
   /**
    * Created lazily by the getters and shared by every plain request, so all successes post 617
    * and all failures post 701.
    */
   private ResponseListener.Listener< String > stringCallback;
   private ResponseListener.ErrorListener errorCallback;
   private RequestQueue requestQueue;
   /**
    * Paths waiting for a valid token, sent oldest first by flushPendingQueue.
    */
   private Vector< String > pendingQueue;

   /**
    * Order matters: the database is opened and ensured before any record store is fetched, because
    * each store's getInstance is handed appStorage. Stored locations are loaded and tracking
    * starts only when the user's location preference allows it.
    */
   private SessionManager(Context context)
   {
      this.inProgress = false;
      this.fusedLocation = null;
      this.gpsLocation = null;
      this.networkLocation = null;
      this.ipLocation = null;
      this.surveyPending = false;
      this.queuePending = false;
      this.locating = false;
      this.locationTimeoutMs = 5000;
      this.networkActive = false;
      this.context = context;
      this.appStorage = new BrandmarkDatabaseHelper (this.context.getApplicationContext (), true);
      this.appStorage.ensureDatabase ();
      this.requestQueue = VolleyQueueFactory.create (this.context.getApplicationContext ());
      this.authStore = UserAccount.getInstance (this.appStorage);
      this.preferences = DeviceInfo.getInstance (this.appStorage);
      this.offlineStore = ScanManager.getInstance (this.appStorage);
      this.modelStore = ModelStore.getInstance (this.appStorage);
      this.configuration = Configuration2.getInstance (this.appStorage);
      this.templateStore = TemplateStore.getInstance (this.appStorage);
      this.stringTable = VipPhoto.getInstance (this.appStorage);
      this.productStore = ProductStore.getInstance (this.appStorage);
      if (this.isLocationEnabled ())
      {
         this.offlineStore.loadLocations ();
         this.startLocationIfEnabled ();
      }

   }

   /**
    * Creates a GPS tracker and starts it only if that provider is enabled. Every non-null fix is
    * copied, geocoded on the callback's thread, and announced as 614 with true; this is the only
    * path that sends true. A null fix posts 707. After the first fix, tracking stops unless
    * inProgress is set, and stopLocationUnlessPending still keeps it running while a scan waits
    * for a fix.
    */
   private void startGpsLocation()
   {
      this.gpsTracker = new NetworkLocationTracker (this.context, NetworkLocationTracker.Provider.GPS);
      if (this.gpsTracker != null && this.gpsTracker.isEnabled ())
      {
         if (this.gpsTracker != null && this.gpsTracker.isEnabled ())
         {
            this.gpsTracker.start (new LocationTracker.Listener ()
            {
               @Override
               public void onLocationUpdated(Location previous, long previousUpdateTime, Location latest, long latestUpdateTime)
               {
                  if (latest != null)
                  {
                     // The Location copy constructor gives this field its own object, separate
                     // from the tracker's.
                     SessionManager.this.gpsLocation = new Location (latest);
                     SessionManager.this.locating = false;
                     // When no platform Geocoder exists this stays null, and the address arrives
                     // later through reverseGeocode's asynchronous reply.
                     SessionManager.this.gpsAddress = SessionManager.this.geocodeLocation (SessionManager.this.gpsLocation);
                     SessionManager.this.sendMessageObject (614, Boolean.valueOf (true));
                     if (!SessionManager.this.inProgress && SessionManager.this.gpsTracker != null)
                     {
                        SessionManager.this.stopLocationUnlessPending ();
                     }
                  }
                  else
                  {
                     SessionManager.this.sendEmptyMessage (707);
                  }

               }
            });
         }
      }

   }

   /**
    * Same flow as startGpsLocation, but for the network provider. It also sets networkActive, and
    * it announces fixes as 614 with false.
    */
   private void startNetworkLocation()
   {
      this.networkTracker = new NetworkLocationTracker (this.context, NetworkLocationTracker.Provider.NETWORK);
      if (this.networkTracker != null && this.networkTracker.isEnabled ())
      {
         this.networkActive = true;
         if (this.networkTracker != null && this.networkTracker.isEnabled ())
         {
            this.networkTracker.start (new LocationTracker.Listener ()
            {
               @Override
               public void onLocationUpdated(Location previous, long previousUpdateTime, Location latest, long latestUpdateTime)
               {
                  if (latest != null)
                  {
                     SessionManager.this.networkLocation = new Location (latest);
                     SessionManager.this.locating = false;
                     SessionManager.this.networkAddress = SessionManager.this.geocodeLocation (SessionManager.this.networkLocation);
                     SessionManager.this.sendMessageObject (614, Boolean.valueOf (false));
                     if (!SessionManager.this.inProgress && SessionManager.this.networkTracker != null)
                     {
                        SessionManager.this.stopLocationUnlessPending ();
                     }
                  }
                  else
                  {
                     SessionManager.this.sendEmptyMessage (707);
                  }

               }
            });
         }
      }

   }

   /**
    * Every success handled through this shared callback is posted as 617 with the raw body, so the
    * text itself must show its result type, as handleScanResult reads it.
    */
   private ResponseListener.Listener< String > getStringCallback()
   {
      if (this.stringCallback != null)
      {
         return this.stringCallback;
      }
      else
      {
         this.stringCallback = new ResponseListener.Listener< String >()
         {
            @Override
            public void onResponse(String response)
            {
               SessionManager.this.sendMessageString (617, response);
            }
         };
         return this.stringCallback;
      }
   }

   /**
    * Collapses every failure into message 701; the RequestError details are dropped.
    */
   private ResponseListener.ErrorListener getErrorCallback()
   {
      if (this.errorCallback != null)
      {
         return this.errorCallback;
      }
      else
      {
         this.errorCallback = new ResponseListener.ErrorListener ()
         {
            @Override
            public void onErrorResponse(RequestError error)
            {
               SessionManager.this.sendEmptyMessage (701);
            }
         };
         return this.errorCallback;
      }
   }

   /**
    * Returns true when credentials are cached or can be built from a valid stored account, and
    * false otherwise; getToken turns false into event 709.
    */
   private boolean ensureCredentials()
   {
      if (this.credentials != null)
      {
         return true;
      }
      else if (!this.authStore.isValid ())
      {
         return false;
      }
      else
      {
         // The grant type is fixed to "password", and the token URL's base comes from the stored
         // base path.
         this.credentials = new Credentials (this.authStore.getUsername (), this.authStore.getSecret (), this.authStore.getClientId (), this.authStore.getClientPassword (), this.preferences.getBasePath (), "password");
         return true;
      }
   }

   /**
    * Does nothing unless queuePending is set. A path is removed only after requestWithToken has
    * queued it, so a failure leaves it at the head and order is kept. For example, with [a, b] and
    * a valid token both are sent and the flag clears; with no token getToken starts a fetch,
    * nothing is removed, and handleToken calls this again.
    */
   private void flushPendingQueue()
   {
      if (this.queuePending)
      {
         // Send queued paths in order until one cannot be sent for lack of a valid token
         while (!this.pendingQueue.isEmpty () && this.requestWithToken (this.pendingQueue.firstElement (), this.getToken ()))
         {
            this.pendingQueue.removeElementAt (0);
         }

         if (this.pendingQueue.isEmpty ())
         {
            this.queuePending = false;
         }

      }
   }

   /**
    * Returns the cached token only when it is present and unexpired. Otherwise it queues a token
    * request and returns null, so the caller's request fails now. handleToken later resumes the
    * survey chain and the pending queue. Each call made while no valid token exists queues another
    * token request.
    */
   private AccessToken getToken()
   {
      boolean needToken = this.token == null || this.token.isExpired ();
      if (needToken)
      {
         if (!this.ensureCredentials ())
         {
            this.sendEvent (709);
            return null;
         }
         else
         {
            JsonRequest request = new JsonRequest (1, this.credentials.getTokenUrl (), new ResponseListener.Listener< String >()
            {
               @Override
               public void onResponse(String response)
               {
                  SessionManager.this.sendMessageString (618, response);
               }
            }, new ResponseListener.ErrorListener()
            {
               @Override
               public void onErrorResponse(RequestError error)
               {
                  // Clearing the token makes the next getToken call try again rather than reuse a
                  // stale value.
                  SessionManager.this.token = null;
                  SessionManager.this.sendEmptyMessage (701);
               }
            })
            {
               @Override
               protected Map< String, String > getParams()
               {
                  // Parameters are read from credentials when the request is sent; if credentials
                  // is null by then, the form is empty.
                  Map< String, String > params = new HashMap < String, String >();
                  if (SessionManager.this.credentials != null)
                  {
                     params.put ("grant_type", SessionManager.this.credentials.getGrantType ());
                     params.put ("client_id", SessionManager.this.credentials.getClientId ());
                     params.put ("client_secret", SessionManager.this.credentials.getClientSecret ());
                     params.put ("username", SessionManager.this.credentials.getUsername ());
                     params.put ("password", SessionManager.this.credentials.getPassword ());
                  }

                  return params;
               }
            };
            this.requestQueue.add (request);
            return null;
         }
      }
      else
      {
         return this.token;
      }
   }

   /**
    * Queues the IP lookup and always returns true; the result arrives asynchronously. Only a reply
    * that parses as result type 8 is forwarded, as 617, the same code other successes use. Type 8
    * is the case handleScanResult turns into ipLocation; any other type posts 701.
    */
   private boolean fetchIpLocation()
   {
      JsonRequest request = new JsonRequest (0, "http://ip-api.com/json", new ResponseListener.Listener< String >()
      {
         @Override
         public void onResponse(String response)
         {
            // Only a location answer is expected from this lookup
            if (new EventParser (response).getResultType () == 8)
            {
               SessionManager.this.sendMessageString (617, response);
            }
            else
            {
               SessionManager.this.sendEmptyMessage (701);
            }
         }
      }, this.getErrorCallback ());
      this.requestQueue.add (request);
      return true;
   }

   /**
    * Attaches the address to the first source whose fix lies within 0.02 degrees of it in both
    * latitude and longitude, checking fused, then GPS, then network, then IP. Example: a GPS fix
    * at 40.000, -3.000 and an address at 40.015, -3.010 differ by 0.015 and 0.010, so the address
    * goes to gpsAddress unless the fused fix also matches. The address is always passed on to
    * offlineStore, even when no source matches. A null address is ignored.
    */
   private void updateAddress(Address address)
   {
      if (address != null)
      {
         if (this.fusedLocation != null && Math.abs (this.fusedLocation.getLongitude () - address.getLongitude ()) < 0.02D && Math.abs (this.fusedLocation.getLatitude () - address.getLatitude ()) < 0.02D)
         {
            this.fusedAddress = address;
         }
         else if (this.gpsLocation != null && Math.abs (this.gpsLocation.getLongitude () - address.getLongitude ()) < 0.02D && Math.abs (this.gpsLocation.getLatitude () - address.getLatitude ()) < 0.02D)
         {
            this.gpsAddress = address;
         }
         else if (this.networkLocation != null && Math.abs (this.networkLocation.getLongitude () - address.getLongitude ()) < 0.02D && Math.abs (this.networkLocation.getLatitude () - address.getLatitude ()) < 0.02D)
         {
            this.networkAddress = address;
         }
         else if (this.ipLocation != null && Math.abs (this.ipLocation.getLongitude () - address.getLongitude ()) < 0.02D && Math.abs (this.ipLocation.getLatitude () - address.getLatitude ()) < 0.02D)
         {
            this.ipAddress = address;
         }

         this.offlineStore.updateAddresses (address.getLatitude (), address.getLongitude (), address.getFeatureName (), address.getCountryCode ());
      }
   }

   /**
    * Uses the platform Geocoder, which blocks the calling thread, and asks for at most one result.
    * An IOException, an IllegalArgumentException or an empty list all give null. With no Geocoder
    * present, it starts the web request and returns null.
    */
   private Address geocodeLocation(Location location)
   {
      if (location == null)
      {
         return null;
      }
      else if (!Geocoder.isPresent ())
      {
         // The web reply comes back later through the shared success callback, not as this
         // method's return value.
         this.reverseGeocode (location);
         return null;
      }
      else
      {
         Geocoder geocoder = new Geocoder (this.context, Locale.getDefault ());
         List< Address > addresses = null;

         try
         {
            addresses = geocoder.getFromLocation (location.getLatitude (), location.getLongitude (), 1);
         }
         catch (IllegalArgumentException exception)
         {
            return null;
         }
         catch (IOException exception)
         {
            return null;
         }

         return addresses != null && addresses.size () != 0 ? addresses.get (0) : null;
      }
   }

   /**
    * Lazy singleton: only the first caller's Context is used.
    */
   public static SessionManager getInstance(Context context)
   {
      if (instance == null)
      {
         instance = new SessionManager (context);
      }

      return instance;
   }

   /**
    * Calls the listener directly on the current thread, unlike the send-message methods, which go
    * through the Handler.
    */
   private void dispatchBundle(int code, Bundle bundle)
   {
      if (this.listener != null)
      {
         this.listener.onEvent (new EngineEvent (code, bundle));
      }

   }

   /**
    * Message.obtain draws from the platform's message pool; with no handler set, the message is
    * never created or sent.
    */
   private void sendMessageObject(int message, Object object)
   {
      if (this.handler != null)
      {
         Message msg = Message.obtain (this.handler, message);
         msg.obj = object;
         this.handler.sendMessage (msg);
      }

   }

   private void sendMessageString(int message, String str)
   {
      if (this.handler != null)
      {
         Message msg = Message.obtain (this.handler, message);
         msg.obj = str;
         this.handler.sendMessage (msg);
      }

   }

   /**
    * Builds the URL as base path + path + "?access_token=" + token value, then sends a plain
    * request through the shared callbacks. It returns false without sending when the token is null
    * or expired, and that false is what halts flushPendingQueue.
    */
   private boolean requestWithToken(String path, AccessToken token)
   {
      boolean hasToken = token != null && !token.isExpired ();
      if (hasToken)
      {
         String url = this.preferences.getBasePath () + path + "?access_token=" + token.getValue ();
         JsonRequest request = new JsonRequest (0, url, this.getStringCallback (), this.getErrorCallback ());
         this.requestQueue.add (request);
         return true;
      }
      else
      {
         return false;
      }
   }


   /**
    * Saves the pending account first, so handleProfile's confirmPending can later commit or reject
    * it. A reply is posted as 619. A failure whose message mentions ConnectException posts the
    * generic 701; any other failure posts 604, the same code handleProfile sends when confirmation
    * fails. It always returns true, because the outcome arrives asynchronously.
    */
   private boolean loginRequest(final String username, final String password, final String deviceId, final String deviceName, final String osName)
   {
      this.authStore.setPending (deviceId, username, password);
      JsonRequest request = new JsonRequest (1, this.preferences.getCreatePath (), new ResponseListener.Listener< String >()
      {
         @Override
         public void onResponse(String response)
         {
            SessionManager.this.sendMessageString (619, response);
         }
      }, new ResponseListener.ErrorListener()
      {
         @Override
         public void onErrorResponse(RequestError error)
         {
            if (error.getMessage () != null && error.getMessage ().contains ("ConnectException"))
            {
               SessionManager.this.sendEmptyMessage (701);
            }
            else
            {
               SessionManager.this.sendEmptyMessage (604);
            }

         }
      })
      {
         @Override
         protected Map< String, String > getParams()
         {
            Map< String, String > params = new HashMap < String, String >();
            params.put ("username", username);
            params.put ("password", password);
            params.put ("device_id", deviceId);
            params.put ("device_name", deviceName);
            params.put ("os_name", osName);
            return params;
         }
      };
      this.requestQueue.add (request);
      return true;
   }

   /**
    * Returns false, with nothing queued, when params is null or the token is missing or expired;
    * submitSurvey ignores this result. The token value is appended directly after the scan path
    * with no separator, so any query key must already end the stored scan path.
    */
   private boolean requestWithParams(final Map< String, String > params, AccessToken token)
   {
      boolean noValidToken = token == null ||  token.isExpired ();
      if (params == null)
      {
         return false;
      }
      else if (noValidToken)
      {
         return false;
      }
      else
      {
         String url = this.preferences.getBasePath () + this.preferences.getScanPath () + token.getValue ();
         JsonRequest request = new JsonRequest (1, url, this.getStringCallback (), this.getErrorCallback ())
         {
            @Override
            protected Map< String, String > getParams()
            {
               return params;
            }

            @Override
            public Map< String, String > getHeaders()
            {
               Map< String, String > headers = new HashMap < String, String >();
               // The form-encoded content type matches the parameter map that getParams returns.
               headers.put ("Content-Type", "application/x-www-form-urlencoded");
               return headers;
            }
         };
         this.requestQueue.add (request);
         return true;
      }
   }

   /**
    * Starts tracking (locationEnabled true) or stops it (false). A start while networkActive is
    * set returns at once. Otherwise every tracker is stopped and dropped first. With Play Services
    * available, network and fused tracking start; if fused then yields a null fix, it switches to
    * GPS. Without Play Services, network and GPS both start. Every start also launches the IP
    * lookup. It always returns true.
    */
   private boolean startLocationUpdates(final boolean locationEnabled, NetworkLocationTracker.Provider provider, boolean progress)
   {
      if (this.networkActive && locationEnabled)
      {
         return true;
      }
      else
      {
         this.networkActive = false;
         // startLocationIfEnabled passes true here, so fixes don't end tracking;
         // stopLocationTracking passes false.
         this.inProgress = progress;
         if (this.fusedTracker != null)
         {
            this.fusedTracker.stop ();
         }

         if (this.networkTracker != null)
         {
            this.networkTracker.stop ();
         }

         if (this.gpsTracker != null)
         {
            this.gpsTracker.stop ();
         }

         this.fusedTracker = null;
         this.networkTracker = null;
         this.gpsTracker = null;
         if (locationEnabled)
         {
            this.locating = true;
            this.fusedTracker = new FusedLocationTracker (this.context);
            if (this.fusedTracker != null && this.fusedTracker.isPlayServicesAvailable ())
            {
               this.startNetworkLocation ();
               if (this.fusedTracker != null && this.fusedTracker.isPlayServicesAvailable ())
               {
                  this.fusedTracker.start (new LocationTracker.Listener ()
                  {
                     @Override
                     public void onLocationUpdated(Location previousLocation, long previousUpdateTime, Location latestLocation, long latestUpdateTime)
                     {
                        // A fused fix is geocoded before locating is cleared and 614 is posted, so
                        // the address is already set when the message is handled.
                        if (latestLocation != null)
                        {
                           SessionManager.this.fusedLocation = new Location (latestLocation);
                           SessionManager.this.fusedAddress = SessionManager.this.geocodeLocation (SessionManager.this.fusedLocation);
                           SessionManager.this.locating = false;
                           SessionManager.this.sendMessageObject (614, Boolean.valueOf (false));
                           if (!SessionManager.this.inProgress)
                           {
                              SessionManager.this.stopLocationUnlessPending ();
                           }
                        }
                        else
                        {
                           // Fused provider gave nothing: fall back to GPS
                           SessionManager.this.startGpsLocation ();
                           if (SessionManager.this.fusedTracker != null)
                           {
                              SessionManager.this.fusedTracker.stop ();
                           }
                        }

                     }
                  });
                  // Set only after fused tracking has started, so a later start call leaves it
                  // running.
                  this.networkActive = true;
               }
               else
               {
                  this.startGpsLocation ();
               }
            }
            else
            {
               this.startNetworkLocation ();
               this.startGpsLocation ();
            }

            // Runs on every start, whatever trackers began, giving a coarse fallback fix.
            this.fetchIpLocation ();
         }

         return true;
      }
   }

   /**
    * Builds a web geocoding query from the latitude, the longitude and the API key in preferences,
    * and sends it through the shared callbacks. It returns false only for a null location.
    */
   private boolean reverseGeocode(Location location)
   {
      if (location == null)
      {
         return false;
      }
      else
      {
         StringBuilder buffer = new StringBuilder ();
         buffer.append ("https://maps.googleapis.com/maps/api/geocode/json?latlng=");
         buffer.append (location.getLatitude ());
         buffer.append (",");
         buffer.append (location.getLongitude ());
         buffer.append ("&key=");
         buffer.append (this.preferences.getApiKey ());
         String url = buffer.toString ();
         JsonRequest request = new JsonRequest (0, url, this.getStringCallback (), this.getErrorCallback ());
         this.requestQueue.add (request);
         return true;
      }
   }

   /**
    * Delivers the event directly to the listener with no bundle; with no listener, it is lost.
    */
   private void sendEvent(int event)
   {
      if (this.listener != null)
      {
         this.listener.onEvent (new EngineEvent (event, null));
      }

   }

   /**
    * Posts the bare code to the handler; with no handler, nothing is sent.
    */
   private void sendEmptyMessage(int message)
   {
      if (this.handler != null)
      {
         this.handler.sendEmptyMessage (message);
      }

   }

   /**
    * When processFirst is true, the previous upload was confirmed: stored answers are cleared and
    * the head scan is marked sent and removed. Then the next stored scan, if any, is sent with its
    * three survey fields blank, and surveyPending is set. A type-6 reply calls this again, so
    * queued scans go up one at a time. When no scan is left, the flag clears and event 608 is
    * sent.
    */
   private void submitSurvey(boolean processFirst)
   {
      if (processFirst)
      {
         this.preferences.setSurveyAnswers (null, true);
         this.offlineStore.markFirstSent ();
         this.offlineStore.removeFirst ();
      }

      Map< String, String > nextScan = this.offlineStore.nextMap ();
      if (nextScan != null)
      {
         nextScan.put ("survey_answer1", "");
         nextScan.put ("survey_answer2", "");
         nextScan.put ("survey_answer3", "");
         this.surveyPending = true;
         this.requestWithParams (nextScan, this.getToken ());
      }
      else
      {
         this.surveyPending = false;
         this.sendEvent (608);
      }

   }

   /**
    * Runs only when nothing is in flight. Without a token, getToken just starts a fetch, and
    * handleToken then begins the chain itself.
    */
   public void refreshSurvey()
   {
      if (!this.hasPendingWork ())
      {
         AccessToken token = this.getToken ();
         if (token != null)
         {
            this.submitSurvey (false);
         }

      }
   }

   /**
    * Drops in-flight work: stored upload state is reset only when an upload was pending, and the
    * path queue is emptied.
    */
   public void resetSession()
   {
      if (this.surveyPending)
      {
         this.surveyPending = false;
         this.offlineStore.reset ();
      }

      if (this.queuePending)
      {
         this.pendingQueue.clear ();
         this.queuePending = false;
      }

      // Tracking stays on when a scan still waits for a fix.
      this.stopLocationUnlessPending ();
   }

   public boolean hasPendingWork()
   {
      return this.surveyPending || this.queuePending;
   }

   public ModelStore getModelStore()
   {
      return this.modelStore;
   }

   public String[] getStringArray()
   {
      return this.stringTable.getTitles ();
   }

   public int getRunMode()
   {
      return this.configuration.getRunMode ();
   }

   /**
    * In verbose mode, every stored scan is marked sent.
    */
   public void syncDeviceState()
   {
      if (this.preferences.isVerbose ())
      {
         this.offlineStore.markAllSent ();
      }

   }

   public int getWidth()
   {
      return this.configuration.getWidth ();
   }

   public int getHeight()
   {
      return this.configuration.getHeight ();
   }

   /**
    * -1 selects the current in-memory scan, or null if no scan has been submitted; any other id is
    * looked up in storage.
    */
   public Bundle getBundle(int scanId)
   {
      if (scanId == -1)
      {
         return this.currentScan == null ? null : this.currentScan.toFullBundle ();
      }
      else
      {
         return this.offlineStore.getBundle (scanId);
      }
   }

   public void setHandler(Handler handler)
   {
      this.handler = handler;
   }

   public void setListener(Listener< EngineEvent > listener)
   {
      this.listener = listener;
   }

   /**
    * Chooses the outcome by parsed result type. Type 5 compares the stored app record's date,
    * giving 605 or 606. Type 7 saves a new app record, giving 607 or 704. Type 6 advances the
    * upload chain. Type 8 sets the IP fix and posts 614 with no event. Type 9 matches an address,
    * then sends 629. Anything else sends 706. Example: a type 7 reply whose save throws falls
    * through and sends 705.
    */
   public void handleScanResult(String data)
   {
      EventParser parsed = new EventParser (data);
      int event;
      if (parsed.getResultType () == 5)
      {
         // Preset to the failure code, so the sendEvent call below is reached only when the try
         // block throws.
         event = 703;
         try
         {
            AppRecord record = new AppRecord (this.appStorage);
            if (record.isDateBefore (parsed.getDateText ()))
            {
               this.sendEvent (605);
               return;
            }

            this.sendEvent (606);
            return;
         }
         catch (Exception exception)
         {
            // reported through the failure event below
         }
      }
      else if (parsed.getResultType () == 7)
      {
         event = 705;
         try
         {
            AppRecord record = new AppRecord (parsed.getAppRecord ());
            if (record.save (this.appStorage))
            {
               this.sendEvent (607);
               return;
            }

            this.sendEvent (704);
            return;
         }
         catch (Exception exception)
         {
            // reported through the failure event below
         }
      }
      else
      {
         if (parsed.getResultType () == 6)
         {
            this.submitSurvey (true);
            return;
         }

         if (parsed.getResultType () == 8)
         {
            // The provider name "IP" labels this fix as coming from the IP lookup, not from a
            // tracker.
            this.ipLocation = new Location ("IP");
            this.ipLocation.setLatitude (parsed.getLatitude ());
            this.ipLocation.setLongitude (parsed.getLongitude ());
            this.ipAddress = this.geocodeLocation (this.ipLocation);
            this.sendMessageObject (614, Boolean.valueOf (false));
            return;
         }

         if (parsed.getResultType () == 9)
         {
            this.updateAddress (parsed.getAddress ());
            event = 629;
         }
         else
         {
            event = 706;
         }
      }

      this.sendEvent (event);
   }

   public void setSurveyAnswers(int[] ids)
   {
      this.preferences.setSurveyAnswers (ids, false);
   }

   public boolean isAuthorized()
   {
      return this.authStore.isValid ();
   }

   /**
    * Needs both "user" and "pass" keys. Each login sends a new random UUID as the device id, and
    * the device name is built from manufacturer plus model.
    */
   public boolean loginFromBundle(Bundle details)
   {
      if (details.containsKey ("user") && details.containsKey ("pass"))
      {
         String user = details.getString ("user");
         String pass = details.getString ("pass");
         String id = UUID.randomUUID ().toString ();
         return this.loginRequest (user, pass, id, Build.MANUFACTURER + " " + Build.MODEL, "Android");
      }
      else
      {
         return false;
      }
   }

   /**
    * Resets scanPending, stamps the record, sets its sent column to "NO", and looks up the product
    * id by barcode, using "0" when no product matches. It then tries fixes in order: fused at
    * level 3, GPS at 2, network at 1. The first source that applyLocation accepts is used, and
    * that fix is geocoded if the scan has no address yet. It returns the result of storing the
    * record.
    */
   public boolean submitScan(ScanRecord record)
   {
      this.scanPending = false;
      if (record != null)
      {
         this.currentScan = record;
         this.currentScan.stampNow ();
         this.currentScan.putValue (ScanRecord.sentColumn, "NO");
         Row row = this.productStore.findProduct (ProductStore.barcodeColumn (), this.currentScan.getValue (ScanRecord.barcodeColumn));
         this.currentScan.putValue (ScanRecord.productIdColumn, row != null ? row.getValue (ProductStore.productIdColumn ()) : "0");

         boolean addResult;
         if (isLocationEnabled ())
         {
            // Use the most precise known location; geocode it if it has no address yet
            if (!this.currentScan.applyLocation (this.fusedLocation, this.fusedAddress, 3))
            {
               if (!this.currentScan.applyLocation (this.gpsLocation, this.gpsAddress, 2))
               {
                  if (!this.currentScan.applyLocation (this.networkLocation, this.networkAddress, 1))
                  {
                     // No GPS or network fix yet: the scan waits for one (see locatePendingScan)
                     this.scanPending = true;
                     // The IP fix is applied as a placeholder while the scan stays pending, so
                     // locatePendingScan can later replace it with a GPS or network fix.
                     if (this.currentScan.applyLocation (this.ipLocation, this.ipAddress, 0) && !this.currentScan.isLocated ())
                     {
                        this.ipAddress = this.geocodeLocation (this.ipLocation);
                     }
                  }
                  else if (!this.currentScan.isLocated ())
                  {
                     this.networkAddress = this.geocodeLocation (this.networkLocation);
                  }
               }
               else if (!this.currentScan.isLocated ())
               {
                  this.gpsAddress = this.geocodeLocation (this.gpsLocation);
               }
            }
            else if (!this.currentScan.isLocated ())
            {
               this.fusedAddress = this.geocodeLocation (this.fusedLocation);
            }
         }
         else
         {
            // With location disabled, the scan gets null location data at level 0.
            this.currentScan.applyLocation (null, null, 0);
         }

         if (this.scanPending)
         {
            // A pending scan that fails to store is no longer pending, so tracking may stop.
            addResult = this.offlineStore.addScan (this.currentScan);
            if (!addResult)
            {
               this.scanPending = false;
               this.stopLocationUnlessPending ();
               return false;
            }

            return true;
         }

         return this.offlineStore.addScan (this.currentScan);
      }
      else
      {
         return false;
      }
   }

   public boolean startLocationTracking(boolean keepTracking)
   {
      return this.startLocationUpdates (true, NetworkLocationTracker.Provider.NETWORK, keepTracking);
   }

   /**
    * Only mode -1 does anything: it hands each stored bundle to the listener as 615 until
    * nextBundle returns null, then sends 616.
    */
   public void drainBundles(int mode)
   {
      if (mode == -1)
      {
         for (boolean done = false; !done;)
         {
            Bundle bundle = this.offlineStore.nextBundle ();
            if (bundle != null)
            {
               this.dispatchBundle (615, bundle);
            }
            else
            {
               done = true;
            }
         }

         this.sendEvent (616);
      }

   }

   /**
    * A null body sends 708. Otherwise the new token replaces the old one, the next stored scan
    * upload starts, and queued paths are sent. If no scan is stored, submitSurvey sends 608.
    */
   public void handleToken(String data)
   {
      TokenParser parser = new TokenParser (data);
      if (data != null)
      {
         if (this.token != null)
         {
            this.token = null;
         }

         this.token = new AccessToken (parser);
         this.submitSurvey (false);
         this.flushPendingQueue ();
      }
      else
      {
         this.sendEvent (708);
      }

   }

   public void setAudio(boolean value)
   {
      this.preferences.setAudio (value);
   }

   /**
    * Stops and drops every tracker and clears networkActive and inProgress; nothing is restarted.
    */
   public boolean stopLocationTracking()
   {
      return this.startLocationUpdates (false, null, false);
   }

   public String getString(int index)
   {
      return this.stringTable.getTitle (index);
   }

   /**
    * A result that confirmPending accepts commits the pending login from loginRequest and sends
    * 603; otherwise it sends 604.
    */
   public void handleProfile(String data)
   {
      ProfileResponse extractor = new ProfileResponse (data);
      this.sendEvent (this.authStore.confirmPending (extractor.getResult ()) ? 603 : 604);
   }

   public void setChineseLanguage(boolean isChineseLanguage)
   {
      this.preferences.setChineseLanguage (isChineseLanguage);
   }

   public boolean isReady()
   {
      return this.configuration.isEnabled ();
   }

   /**
    * Loads the content into the shared string table and returns that same object.
    */
   public VipPhoto setStringTable(String content)
   {
      this.stringTable.loadPhoto (content);
      return this.stringTable;
   }

   public void setAdsEnabled(boolean isAdsEnabled)
   {
      this.preferences.setAdsEnabled (isAdsEnabled);
   }

   public boolean isAudio()
   {
      return this.preferences.isAudio ();
   }

   public String getLanguage()
   {
      return this.preferences.getLanguage ();
   }

   public boolean isFullscreenAllowed(boolean isFullscreenMode)
   {
      return this.configuration.isFullscreenAllowed (isFullscreenMode);
   }

   public boolean isAds()
   {
      return this.preferences.isAds ();
   }

   public boolean isUseBackend()
   {
      return this.preferences.isUseBackend ();
   }

   public boolean isLocationEnabled()
   {
      return this.preferences.isUseLocation ();
   }

   public String getDebugPath()
   {
      return this.preferences.getDebugPath ();
   }

   public float getBlurRadius()
   {
      return this.configuration.getBlurRadius ();
   }

   public float getScale()
   {
      return this.configuration.getScale ();
   }

   public Size getSize()
   {
      return this.configuration.getScreenSize ();
   }

   public int getConfigId()
   {
      return this.configuration.getConfigId ();
   }

   public int getSchemaVersion()
   {
      return this.preferences.getSchemaVersion ();
   }

   /**
    * Settles a pending scan with only a GPS or network fix; the IP fix is not retried. The pending
    * flag clears and tracking may stop before the fix is checked. If neither fix exists, it
    * returns false and the scan is no longer pending. On success, the new location is written to
    * storage through updateLocation.
    */
   public boolean locatePendingScan()
   {

      if (!this.scanPending)
      {
         return false;
      }
      this.scanPending = false;
      this.stopLocationUnlessPending ();

      if (!this.currentScan.applyLocation (this.gpsLocation, this.gpsAddress, 2) && !this.currentScan.applyLocation (this.networkLocation, this.networkAddress, 1))
      {
         return false;
      }
      return this.currentScan.updateLocation (this.appStorage);
   }

   /**
    * Geocodes the first stored location and matches the result to a source through updateAddress.
    */
   public void refreshAddress()
   {
      if (this.isLocationEnabled ())
      {
         Address address = this.geocodeLocation (this.offlineStore.getFirstLocation ());
         this.updateAddress (address);
      }
   }

   /**
    * Starts tracking in keep-running mode, and only when the location preference is on.
    */
   public boolean startLocationIfEnabled()
   {
      return this.isLocationEnabled () && this.startLocationTracking (true);
   }

   /**
    * No-op when location is disabled or a scan still waits for a fix.
    */
   public void stopLocationUnlessPending()
   {

      if (!this.scanPending && this.isLocationEnabled ())
      {
         this.stopLocationTracking ();
      }
   }

   public boolean isAdjustmentStrong()
   {
      return this.configuration.isAdjustmentStrong ();
   }

   /**
    * Only run mode 1 reads the torch flag from the string table; every other mode reports true.
    */
   public boolean isTorch()
   {

      if (this.getRunMode () == 1)
      {
         return this.stringTable.isTorch ();
      }
      else
      {
         return true;
      }
   }

   public String getRunCountText()
   {
      return this.preferences.getRunCountText ();
   }

   public void incrementRunCount()
   {
      this.preferences.incrementRunCount ();
   }

   public Configuration2 getConfiguration()
   {
      return this.configuration;
   }

   public TemplateStore getTemplateStore()
   {
      return this.templateStore;
   }

   public int getCameraMode()
   {
      return this.configuration.getCameraMode ();
   }

   /**
    * True between a submitScan that stored a scan without a GPS or network fix and the next
    * locatePendingScan or submitScan call.
    */
   public boolean isScanPending()
   {
      return this.scanPending;
   }
}
