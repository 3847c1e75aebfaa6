/*
 * Records check-in and check-out movements of event users into sessions, either online through the
 * web API or offline into a local queue. setMovement and getLastMovement each run on a new thread.
 * They report through a TaskCompleteHandler with a success or an error, followed by completion in
 * every case. Offline movements are stored as PendingCheckIn rows together with a locally built
 * CarriedOutCheckIn record. executeInBackground later replays the queued rows to the server. Both
 * paths replace or update the local CarriedOutCheckIn record for a session and user rather than
 * only appending.
 */
package com.raltalix.quavovel.domain.services;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.raltalix.quavovel.application.DatabaseHelper;
import com.raltalix.quavovel.application.TaskCompleteHandler;
import com.raltalix.quavovel.application.services.BackgroundService;
import com.raltalix.quavovel.domain.models.CarriedOutCheckIn;
import com.raltalix.quavovel.domain.models.Evento;
import com.raltalix.quavovel.domain.models.EvtUser;
import com.raltalix.quavovel.domain.models.PendingCheckIn;
import com.raltalix.quavovel.domain.models.SessioneCheckin;
import com.raltalix.quavovel.gateways.WebApiGateway;
import com.raltalix.quavovel.synchro.IoUtils;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class CheckInService extends DomainService<CarriedOutCheckIn> implements BackgroundService.IBackgroundServiceTask {

    public CheckInService(Context applicationContext) {
        super(CarriedOutCheckIn.class, applicationContext);
    }

    @Override
    protected Map<String, Object> getQueryParams() {
        Map<String, Object> qp = new HashMap<>();
        qp.put("IdEvtUser", getApplicationData().ID_USER());
        return qp;
    }

    /**
     * Returns at once. h receives either notifySuccess with a JSON object holding a "Movement"
     * member or notifyError, and then notifyComplete. The movement's timestamp is taken when the
     * thread runs, not when this method is called.
     */
    public void setMovement(final long idSession, final long idEvtUser, final String qrCode, final CarriedOutCheckIn.Source movementSource, final boolean isCheckIn, final TaskCompleteHandler<JsonElement> h) {

        Runnable r = new Runnable() {
            @Override
            public void run() {
                // The pending record is built before the connectivity check, so the same object
                // serves as the request body online and as the queued row offline.
                PendingCheckIn pi = new PendingCheckIn();
                pi.setbCheckIn(isCheckIn);
                pi.setMovementType(movementSource.getValue());
                pi.setQrCode(qrCode);
                pi.setIdSessione(idSession);
                pi.setIdEvtUser(idEvtUser);
                pi.setData(new Date());

                try {
                    DatabaseHelper dbHelper = getQuavovelContext().getDbHelper();
                    Map<String, Object> qs = new HashMap<>();

                    JsonElement jo;

                    if (IoUtils.isNetworkConnected(getApplicationContext())) {

                        Evento e = getApplicationData().evento();
                        String basicKey = WebApiGateway.getBasicAuthKey(e.getQuavovelAppKey(), e.getQuavovelClientKey());

                        jo = WebApiGateway.post(getQuavovelContext(), basicKey, "CheckIn/setMovement", pi, new TypeToken<JsonElement>() {
                        });

                        // The server response must be an object with a "Movement" member. The
                        // server's record then replaces every local row for the same session and
                        // user.
                        CarriedOutCheckIn movement = WebApiGateway.gson().fromJson(jo.getAsJsonObject().get("Movement"), CarriedOutCheckIn.class);

                        qs.put("IdSessione", movement.getIdSessione());
                        qs.put("IdEvtUser", movement.getIdEvtUser());

                        List<CarriedOutCheckIn> movements = dbHelper.find(CarriedOutCheckIn.class, qs);

                        if (!movements.isEmpty()) {
                            dbHelper.deleteAllItems(CarriedOutCheckIn.class, movements);
                        }
                        dbHelper.add(movement);

                    } else {
                        // Queued so executeInBackground can send it once the device is back
                        // online.
                        dbHelper.add(pi);

                        // A response of the same shape as the server's is built by hand, so
                        // callers can treat both paths alike.
                        jo = new JsonObject();

                        long userId;
                        // Beacon movements belong to the logged-in user. QR movements take the
                        // user id from the last underscore-separated token of the code, so
                        // "x_y_42" gives 42. A non-numeric tail throws NumberFormatException,
                        // which reaches notifyError.
                        if (movementSource == CarriedOutCheckIn.Source.BEACON) {
                            EvtUser u = getApplicationData().USER_FULL();
                            ((JsonObject) jo).add("EvtUser", WebApiGateway.gson().toJsonTree(u));
                            userId = u.getId();
                        } else {

                            String[] parts = qrCode.split("_");
                            userId = Long.parseLong(parts[parts.length - 1]);

                        }

                        // If findSessioneCheckin returns null, the getId call below throws and the
                        // failure is reported through notifyError.
                        SessioneCheckin sessione = getApplicationData().findSessioneCheckin(idSession);
                        ((JsonObject) jo).add("Sessione", WebApiGateway.gson().toJsonTree(sessione));

                        qs.put("IdSessione", sessione.getId());
                        qs.put("IdEvtUser", userId);
                        CarriedOutCheckIn movement = dbHelper.findFirst(CarriedOutCheckIn.class, qs);

                        if (movement == null) {

                            movement = new CarriedOutCheckIn();
                            movement.setIdSessione(idSession);
                            // The new record takes the same user id derived from the source that
                            // the lookup above used.
                            movement.setIdEvtUser(userId);

                            if (isCheckIn){
                                movement.setDataIn(pi.getData());
                                movement.setIdTipoSessioneIn(movementSource.getValue());
                            } else {
                                movement.setDataOut(pi.getData());
                                movement.setIdTipoSessioneOut(movementSource.getValue());
                            }

                            dbHelper.add(movement);
                        } else {
                            // A new check-in on an existing record clears the previous exit by
                            // setting DataOut to the year-1 date. A check-out leaves DataIn as it
                            // was.
                            SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                            Date minDate = sf.parse("0001-01-01T00:00:00");

                            if (isCheckIn){
                                movement.setDataIn(pi.getData());
                                movement.setDataOut(minDate);
                                movement.setIdTipoSessioneIn(movementSource.getValue());
                            } else {
                                movement.setDataOut(pi.getData());
                                movement.setIdTipoSessioneOut(movementSource.getValue());
                            }

                            dbHelper.update(movement);

                        }

                        ((JsonObject) jo).add("Movement", WebApiGateway.gson().toJsonTree(movement));

                    }

                    h.notifySuccess(jo);

                } catch (Exception e) {

                    h.notifyError(e);
                } finally {
                    h.notifyComplete();

                }

            }
        };

        (new Thread(r)).start();

    }

    /**
     * Online, the server's latest movement is fetched and upserted locally by its Id. Offline, the
     * first local row for the session and user is returned, which may be null. The result reaches
     * h with the same success or error then complete sequence as setMovement.
     */
    public void getLastMovement(final long idSession,final long idEvtUser ,final TaskCompleteHandler<CarriedOutCheckIn> h) {


        Runnable r = new Runnable() {
            @Override
            public void run() {
                try {

                    DatabaseHelper dbHelper = getQuavovelContext().getDbHelper();
                    Map<String, Object> qs = new HashMap<>();
                    CarriedOutCheckIn movement = null;

                    if (IoUtils.isNetworkConnected(getApplicationContext())) {
                        Evento e = getApplicationData().evento();
                        String basicKey = WebApiGateway.getBasicAuthKey(e.getQuavovelAppKey(), e.getQuavovelClientKey());

                        qs.put("IdSession",idSession);
                        qs.put("IdEvtUser",idEvtUser);
                        movement = WebApiGateway.get(getQuavovelContext(), basicKey, "CheckIn/getLastMovement", qs, new TypeToken<CarriedOutCheckIn>() {
                        });

                        if (movement!=null){

                            // The query map is reused here, so it is cleared first; otherwise the
                            // lookup would also filter on the session and user keys.
                            qs.clear();
                            qs.put("Id",movement.getId());
                            CarriedOutCheckIn m = dbHelper.findFirst(CarriedOutCheckIn.class, qs);

                            if (m == null)
                                dbHelper.add(movement);
                            else
                                dbHelper.update(movement);
                        }

                    } else {

                        qs.clear();
                        qs.put("IdSessione", idSession);
                        qs.put("IdEvtUser", idEvtUser);
                        movement = dbHelper.findFirst(CarriedOutCheckIn.class, qs);
                    }


                    h.notifySuccess(movement);

                } catch (Exception e) {
                    h.notifyError(e);
                } finally {
                    h.notifyComplete();
                }
            }
        };

        (new Thread(r)).start();

    }

    @Override
    public Thread executeInBackground() {

        Runnable r = new Runnable() {
            @Override
            public void run() {
                if (!IoUtils.isNetworkConnected(getApplicationContext()))
                    return;

                try {

                    Evento e = getApplicationData().evento();
                    String basicKey = WebApiGateway.getBasicAuthKey(e.getQuavovelAppKey(), e.getQuavovelClientKey());

                    DatabaseHelper dbHelper = getQuavovelContext().getDbHelper();
                    List<PendingCheckIn> pendingItems = dbHelper.getAll(PendingCheckIn.class);

                    // Queued movements are sent in ascending id order, one post at a time.
                    Collections.sort(pendingItems, new Comparator<PendingCheckIn>() {
                        @Override
                        public int compare(PendingCheckIn lhs, PendingCheckIn rhs) {
                            return lhs.getId() > rhs.getId() ? 1 : (
                                    lhs.getId() < rhs.getId() ? -1 : 0);
                        }
                    });

                    for (PendingCheckIn pi : pendingItems) {

                        try {

                            WebApiGateway.post(getQuavovelContext(), basicKey, "CheckIn/setMovement", pi, new TypeToken<JsonElement>() {
                            });

                            // A row is deleted only after its post succeeds. A failed post leaves
                            // the row queued for the next run, and the loop goes on with the
                            // remaining rows.
                            dbHelper.delete(pi);

                        }catch(Exception ex){

                           // The only server error treated as done is "movement already
                           // registered", compared case-insensitively. That row is dropped so it
                           // is not resent on every run.
                           if (ex instanceof WebApiGateway.WebApiError){
                               if ("movement already registered".equalsIgnoreCase(((WebApiGateway.WebApiError)ex).getErrorMessage())){
                                   dbHelper.delete(pi);
                               }

                           }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        Thread t = new Thread(r);
        t.start();

        return t;
    }

    @Override
    public void onDbUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        super.onDbUpgrade(db, oldVersion, newVersion);
        // The table is dropped when the upgrade ends at version 3 from below 3, or at version 4
        // from below 4. So 2 to 3, 3 to 4 and 2 to 4 drop it, while 2 to 5 does not. Failures are
        // printed and the upgrade carries on.
        if ((oldVersion < 3 && newVersion == 3) || (oldVersion < 4 && newVersion == 4)) {
            try {

                DatabaseHelper dbh = getQuavovelContext().getDbHelper();

                if (dbh.tableExists(CarriedOutCheckIn.class, db)) {
                    dbh.dropTable(CarriedOutCheckIn.class);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
