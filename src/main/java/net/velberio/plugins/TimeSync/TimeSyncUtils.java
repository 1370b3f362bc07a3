package net.velberio.plugins.TimeSync;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.format.DateFormat;
import android.text.format.Time;
import android.util.Log;

import java.util.Date;

/**
 * Utils che gestisce la sincronizzazione del tempo
 */

public class TimeSyncUtils {

    private static String TAG = "TimeSyncUtils";
    private static String SNTP_HOST = "ntp1.inrim.it";
    /**
     * Timeout value handed to SntpClient.requestTime together with SNTP_HOST.
     */
    private static int SNTP_TIMEOUT = 2000;


    // CHIAVI PER LE SHARED PREFERENCES
    public static String SK_SYNC_TIME = "SYNC_TIME";
    public static String SK_ELS_TIME_UPD = "ELS_TIME_WHEN_UPD"; // Tempo di sistema quando e' stato salvato SK_NTP_TIME
    public static String SK_NTP_TIME = "NTP_TIME"; // Tempo di rete
    public static String SK_LOCAL_TIME = "LOCAL_TIME"; // Tempo locale del dispositivo
    public static String SK_LATEST_LOCAL_DELTA_ERROR = "LATEST_LOCAL_DELTA_ERROR"; // Errore della data locale rispetto a quella reale
    public static String SK_BOOT_COUNT = "BOOT_COUNT"; // Avvio del dispositivo in cui e' stato salvato SK_ELS_TIME_UPD


    private Context mContext;

    public TimeSyncUtils(Context context){
        this.mContext = context;
    }


    /**
     * Syncs only when one of the three stored values is missing or not positive, or they were
     * stored before the device last booted. It runs
     * getAndStoreCurrentNptTime on the calling thread, unlike forceSynchronization, which starts a
     * new thread.
     */
    public void DoSyncIfNeeded(){
        // Sincronizzo solo se mancano i dati salvati
        if(shouldSynchronizeTime()){
            getAndStoreCurrentNptTime();
        }
    }


    /**
     * Scarico il tempo dal Server e lo salvo
     * @return Il Real Time Atteso, 0 se la richiesta fallisce
     */
    public long getAndStoreCurrentNptTime(){
        SntpClient client = new SntpClient();

        if (client.requestTime( SNTP_HOST, SNTP_TIMEOUT)) {
            // Server time at the reference instant plus the time elapsed since then. For example,
            // NTP time 1,000,000, reference 5,000 and elapsed now 5,300 give 1,000,300.
            final long ntpTime = client.getNtpTime() + SystemClock.elapsedRealtime() - client.getNtpTimeReference();
            // Read right after ntpTime so that the pair matches. getRealSyncTime adds the elapsed
            // time counted from this point.
            final long updTime = SystemClock.elapsedRealtime();
            Time time = new Time();
            time.setToNow();
            final long localTime = time.toMillis(false);
            // Positive when the device clock is ahead of the server. For example, local 1,000,500
            // against NTP 1,000,300 gives 200.
            final long localTimeDelta = localTime - ntpTime;

            Log.w(TAG, "Real Time: " + ntpTime + " delta: " + localTimeDelta);

            storeTimeData(ntpTime, localTime, updTime, localTimeDelta );

            return ntpTime;
        } else {
            Log.w(TAG, "getAndStoreCurrentNtpTime(): return 0");
            // 0 is the failure marker. Nothing is stored, so any values saved earlier stay in
            // place.
            return 0;
        }
    }


    /**
     * Salvo le sharedPreferences
     * @param ntpTime valore per SK_NTP_TIME
     * @param localTime valore per SK_LOCAL_TIME
     * @param elsTimeUpd valore per SK_ELS_TIME_UPD
     * @param localDeltaError valore per SK_LATEST_LOCAL_DELTA_ERROR
     */
    public void storeTimeData(final long ntpTime, final long localTime, final long elsTimeUpd, final long localDeltaError){
        // The same file name is used by every method of this class.
        SharedPreferences sp = mContext.getSharedPreferences(TimeSyncUtils.SK_SYNC_TIME, Context.MODE_PRIVATE);
        SharedPreferences.Editor spe = sp.edit();

        Log.i(TAG, "================================================");
        Log.i(TAG, "Salvo nelle sharedPreferences i seguenti valori:");
        Log.i(TAG, "================================================");
        Log.i(TAG, "SK_ELS_TIME_UPD: " + elsTimeUpd);
        Log.i(TAG, "SK_NTP_TIME: " + ntpTime);
        Log.i(TAG, "SK_LOCAL_TIME: " + localTime);
        Log.i(TAG, "SK_LATEST_LOCAL_DELTA_ERROR: " + localDeltaError);
        Log.i(TAG, "================================================");


        // Salvo i dati del tempo reale
        spe.putLong(SK_ELS_TIME_UPD, elsTimeUpd);
        spe.putLong(SK_NTP_TIME, ntpTime);
        spe.putLong(SK_LOCAL_TIME, localTime);
        spe.putLong(SK_LATEST_LOCAL_DELTA_ERROR, localDeltaError);
        spe.putInt(SK_BOOT_COUNT, bootCount());
        // commit writes synchronously, so all the values are saved together before the method
        // returns.
        spe.commit();

    }


    /**
     * Clear dei dati relativi al tempo (escluso SK_LATEST_LOCAL_DELTA_ERROR)
     */
    public void clearTimeData() {
        Log.i(TAG, "================================================");
        Log.i(TAG, "Invocato clearTimeData");
        Log.i(TAG, "================================================");

        // After this, shouldSynchronizeTime returns true and getRealSyncTime returns 0 until the
        // next successful sync.
        SharedPreferences sp = this.mContext.getSharedPreferences(TimeSyncUtils.SK_SYNC_TIME, Context.MODE_PRIVATE);
        SharedPreferences.Editor spe = sp.edit();
        // SK_LATEST_LOCAL_DELTA_ERROR non viene rimosso
        spe.remove(SK_ELS_TIME_UPD);
        spe.remove(SK_NTP_TIME);
        spe.remove(SK_LOCAL_TIME);
        spe.remove(SK_BOOT_COUNT);
        spe.commit();
    }


    /**
     * Il TimeStamp corrente sincronizzato con la data del server NPT
     * @return il tempo reale, 0 se non sincronizzato
     */
    public long getRealSyncTime() {

        // recupero i dati dalle sharedPref
        SharedPreferences sp = mContext.getSharedPreferences(TimeSyncUtils.SK_SYNC_TIME, Context.MODE_PRIVATE);
        final long SK_ELS_TIME_UPD = sp.getLong(TimeSyncUtils.SK_ELS_TIME_UPD, 0); // Tempo di sistema quando e' stato salvato SK_NTP_TIME
        final long SK_NTP_TIME = sp.getLong(TimeSyncUtils.SK_NTP_TIME, 0); // TIME reale
        final long SK_LOCAL_TIME = sp.getLong(TimeSyncUtils.SK_LOCAL_TIME, 0); // Tempo con il quale e' stato salvato il delta

        // Calcolo il tempo solo se i dati sono salvati in precedenza, in questo avvio
        if (SK_ELS_TIME_UPD > 0 && SK_NTP_TIME > 0 && SK_LOCAL_TIME > 0 && sp.getInt(SK_BOOT_COUNT, 0) == bootCount()) {
            // elapsedRealtime counts from boot, so SK_ELS_TIME_UPD counts only within the boot
            // that saved it. For example, NTP 1,000,300 saved at elapsed 5,300, with elapsed now
            // 65,300, gives 1,060,300.
            final long REAL_TIME = SK_NTP_TIME + (SystemClock.elapsedRealtime() - SK_ELS_TIME_UPD);
            CharSequence date = DateFormat.format("dd/MM/yyyy HH:mm:ss", new Date(REAL_TIME));
            Log.d(TAG, "Real Time: " + REAL_TIME + " = " + date.toString());

            return REAL_TIME;

        } else {
            Log.w(TAG, "Real Time: NON SINCRONIZZATO");
            return 0;
        }
    }


    /**
     * Controllo se ho i dati necessari e salvati
     * @return true se manca almeno uno dei dati salvati
     */
    public Boolean shouldSynchronizeTime(){

        // recupero i dati dalle sharedPref
        SharedPreferences sp = mContext.getSharedPreferences(TimeSyncUtils.SK_SYNC_TIME, Context.MODE_PRIVATE);
        final long SK_ELS_TIME_UPD = sp.getLong(TimeSyncUtils.SK_ELS_TIME_UPD, 0); // Tempo di sistema quando e' stato salvato SK_NTP_TIME
        final long SK_NTP_TIME = sp.getLong(TimeSyncUtils.SK_NTP_TIME, 0); // TIME reale
        final long SK_LOCAL_TIME = sp.getLong(TimeSyncUtils.SK_LOCAL_TIME, 0); // Tempo con il quale e' stato salvato il delta

        // Same test as getRealSyncTime: true exactly when getRealSyncTime would return 0.
        Boolean ret = ((SK_ELS_TIME_UPD <= 0 || SK_NTP_TIME <= 0 || SK_LOCAL_TIME <= 0 || sp.getInt(SK_BOOT_COUNT, 0) != bootCount()));
        Log.d(TAG, "Should Sync TIME: " + ret);
        return ret;
    }


    /**
     * The number of the device's boots; 0 where the system does not count them (before API 24)
     */
    private int bootCount() {
        return Settings.Global.getInt(mContext.getContentResolver(), Settings.Global.BOOT_COUNT, 0);
    }


    /**
     * Forza la sincronizzazione del tempo in un thread separato.
     */
    public void forceSynchronization() {

        // The thread is not kept; its result reaches callers only through the shared preferences.
        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                Log.i(TAG, "Avvio app: Forzo sincronizzazione del tempo...");
                getAndStoreCurrentNptTime();
            }

        });

        thread.start();

    }


}
