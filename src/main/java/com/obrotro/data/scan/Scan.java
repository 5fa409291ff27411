/*
 * Holds the state of one scan in progress in a single process-wide instance: the scanned codes,
 * the shipments found for them, the chosen status and variation, the signature and the media
 * extras. It turns that state into JSON payloads and hands them to DataManager for upload. Callers
 * fill the codes with setBarcodes or addScanItems, then needsShipments looks the shipments up
 * locally and, if needed, online and adds them through addShipment. Setters add status and media,
 * and processAndSendShipmentsGroup (also reached through ready and readyWrapper) builds the
 * payloads, uploads them on a background thread and resets the state. The static busy and
 * ignoreAttemptsToResetInstance flags are shared between that thread and callers of isBusy and
 * unsetAll.
 */
package com.obrotro.data.scan;

import android.os.Handler;
import android.os.Looper;

import com.obrotro.data.DataManager;
import com.obrotro.data.base.TCObject;
import com.obrotro.data.connection.Connection;
import com.obrotro.data.identity.Identity;
import com.obrotro.data.location.TCGeoLocation;
import com.obrotro.data.model.address.TCAddress;
import com.obrotro.data.model.scan.ScanProcessItem;
import com.obrotro.data.model.settings.SettingsFromDB;
import com.obrotro.data.model.shipment.Shipment;
import com.obrotro.data.model.shipment.ShipmentForForm;
import com.obrotro.data.model.tcdatetime.TCDatetime;
import com.obrotro.data.payment.PaymentOnDelivery;
import com.obrotro.tobeextracted.images.PDPhotoDocumentation;
import com.obrotro.utilities.date.TCDateHelper;
import com.obrotro.utilities.logging.TCLogger;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * The unqualified log(...) calls in this class are inherited from TCObject, since no log method is
 * declared here.
 */
public class Scan extends TCObject {

    /**
     * The status that unsetExtraRoundData and
     * resetExtraRoundAndMoveExtraRoundBarcodesBackToScanItems restore after an extra round.
     */
    public static final long STATUS_DELIVERED = 6L;
    public static final long STATUS_FETCHED = 4L;
    /**
     * hasMadeExtraRoundForStatus7 and resolveOuterStatusIdForShipment compare against this value.
     */
    public static final long STATUS_UNDELIVERED = 7L;

    /**
     * Created eagerly when the class loads; with the private constructor, getInstance is the only
     * way to reach a Scan.
     */
    private static final Scan instance = new Scan();

    /**
     * True, solange ein Scan hochgeladen und verarbeitet wird.
     */
    private static boolean busy = false;

    /**
     * Soll remote gescant sein?
     */
    private Boolean onScanning;

    /**
     * Hinweistext, was zu tun ist!
     */
    private String statusText;

    /**
     * Cleared by unsetStatusInformation, so setting a different nonzero status also drops the
     * title.
     */
    private String workflowScreenTitle;

    /**
     * Der Statuscode, der als Ergebnis angegeben wird.
     */
    private Long status;

    /**
     * Die gescannten Barcodeposten.
     */
    private final List<CodeItem> scanItems = new ArrayList<CodeItem>();

    /**
     * Die gesammelte Liste aller Packstücke, die an einem bestimmten Ort gesammelt wurde.
     */
    private List<Shipment> shipmentList;

    /**
     * Each entry must hold at least three strings, because getSignatureJsonArray reads indices 0
     * to 2 of every array.
     */
    private List<String[]> signature;
    private String signatureName;
    private String signatureSalutation;

    /**
     * Merged into every shipment entry that is sent; unsetAll does not clear it, so it stays in
     * force for later scans until it is replaced.
     */
    private Map<String, Object> packaging;

    // Eigentlich in Packstueck
    private Integer isAccepted = 1;

    /**
     * When set, its recipient and sender addresses replace those of every shipment in
     * getShipmentsJson; getShipmentsJsonForList does not read it.
     */
    private ShipmentForForm shipmentForForm;
    // Keys sind z.B. die barcodes, values sind variations
    private HashMap<String, JSONArray> variationsMap = new HashMap<String, JSONArray>();
    /**
     * Free-text variation entries; null means no "variation" key is sent, and setVariationInput
     * and status changes reset it to null.
     */
    private List<String> variations = null;
    /**
     * Kept only when it parses to a nonzero integer (see setVariationInput); it also picks which
     * photo set getMedia attaches.
     */
    private String variation_id = null;

    // Mehrfachaktionen
    private long extraRoundStatus;
    /**
     * True while an extra round runs for a subset of barcodes; the sending thread uses it to
     * choose between unsetExtraRoundData and unsetAll.
     */
    private boolean extraVariationSitups;
    private boolean madeExtraRoundForStatus7;
    /**
     * Only stored and returned here.
     */
    private String clickedVariation;
    /**
     * Barcodes of the current extra round, with no duplicates added by
     * startExtraVariationSitupsForBarcodes; their scan items are removed when the round is reset.
     */
    private List<String> extraVariationSitupsBarcodes = new ArrayList<String>();

    /**
     * The group that ready() sends; when it is null, processAndSendShipmentsGroup sends every
     * group found in shipmentList.
     */
    private String groupReference;

    /**
     * Wird gesetzt, wenn über einen Teil eines Barcodes Packstücke gefunden wurden.
     */
    private boolean foundShipment = false;

    // für das Setzen anderer Adresshandler
    private boolean addressFieldWasChanged = false;
    // für Upload
    private HashMap<String, ArrayList<String>> customerRelationList = new HashMap<>();
    /**
     * Stamped by setSignature. For client_datetime, manipulatedDate wins over this value, and the
     * current time is used only when both are null.
     */
    private Date atSignature = null;

    /**
     * Für testzwecke. damit lassen / sich Packstücke auf bestimmte Datumsangaben buchen.
     */
    private Date manipulatedDate = null;

    // wenn true, werden die scanItems beim Zurücksetzen nicht gelöscht.
    private boolean rememberScanItems = false;

    /**
     * Sent as media.packing_unit_counter when non-empty; unsetAll sets it to null, so the getter
     * can return null afterwards.
     */
    private Map<String, Integer> packingUnitCounter = new HashMap<>();
    private String packingUnitCounterDescription = null;
    /**
     * Turned on by checkShipmentForExtras as soon as any added shipment has a nonzero packing unit
     * exchange; only unsetAll turns it off again.
     */
    private boolean packingUnitExchange = false;
    /**
     * Sent as media.total_weight whenever it is non-null.
     */
    private String totalWeight;
    /**
     * Sent as media.delivery_wait only when non-null and non-empty.
     */
    private String deliveryWait;
    private Identity identity;
    private PaymentOnDelivery paymentOnDelivery;

    /**
     * Solange true, wird ein Aufruf von unsetAll ignoriert (während ein Scan gesendet wird).
     */
    private static boolean ignoreAttemptsToResetInstance = false;



    /*
     * constructor
     */
    private Scan() {
    }

    /**
     * Hiermit kann angegeben werden, ob das Packstück angenommen wird, oder abgelehnt.
     * Datenbankfeld ist accepted und 1 wäre annehmen, -1 wäre ablehnen.
     *
     * @param isAccepted
     */
    public void setIsAccepted(Integer isAccepted) {
        // checkShipmentForExtras can also set this to -1 when an added shipment carries accepted
        // == -1; unsetAll restores 1.
        this.isAccepted = isAccepted;
    }

    public String getTotalWeight() {
        return totalWeight;
    }

    public void setTotalWeight(String totalWeight) {
        this.totalWeight = totalWeight;
    }

    /**
     * Returns the live map, so changes by the caller show up in the next getMedia; it may be null
     * after unsetAll.
     */
    public Map<String, Integer> getPackingUnitCounter() {
        return packingUnitCounter;
    }

    public void setPackingUnitCounter(Map<String, Integer> packingUnitCounter) {
        this.packingUnitCounter = packingUnitCounter;
    }

    public String getPackingUnitCounterDescription() {
        return packingUnitCounterDescription;
    }

    public void setPackingUnitCounterDescription(String packingUnitCounterDescription) {
        this.packingUnitCounterDescription = packingUnitCounterDescription;
    }

    public boolean isPackingUnitExchange() {
        return packingUnitExchange;
    }


    public Integer getIsAccepted() {
        return isAccepted;
    }

    public String getStatusText() {
        return statusText;
    }

    /**
     * Setzt den angezeigten Statustext, sofern er nicht leer ist.
     *
     * @param statusText ein freier Text
     */
    public void setStatusText(String statusText) {
        // statusText must not be null, because length() is called on it; an empty string leaves
        // the previous text in place.
        if (statusText.length() > 0) {
            this.statusText = statusText;
        }
    }

    public void setOnScanning(Boolean onScanning) {
        this.onScanning = onScanning;
    }

    /**
     * Null until the first unsetAll, which sets it to false.
     */
    public Boolean getOnScanning() {
        return onScanning;
    }

    /**
     * Gibt an, ob die scanItems beim Zurücksetzen erhalten bleiben.
     *
     * @return true oder false.
     */
    public boolean shouldRememberScanItems() {
        // Also overwritten by the argument of every unsetAll call, even one that is ignored during
        // sending.
        return rememberScanItems;
    }

    public void setRememberScanItems(boolean rememberScanItems) {
        this.rememberScanItems = rememberScanItems;
    }

    /**
     * Packvorschriften, die beim Senden in jedes Packstück übernommen werden.
     */
    public void setPackaging(Map<String, Object> packaging) {
        // Only the reference is stored; later changes to the caller's map are still merged in when
        // the payloads are built.
        this.packaging = packaging;

    }

    public String getDeliveryWait() {
        return deliveryWait;
    }


    public void setDeliveryWait(String deliveryWait) {
        this.deliveryWait = deliveryWait;
    }

    /** The recipient's checked ID document, sent in media under the Identity field names. */
    public void setIdentity(Identity identity) {
        this.identity = identity;
    }

    /** The payment collected on delivery (null: none), sent as media.payment_on_delivery. */
    public void setPaymentOnDelivery(PaymentOnDelivery paymentOnDelivery) {
        this.paymentOnDelivery = paymentOnDelivery;
    }

    /**
     * Scan ist ein Singleton.
     *
     * @return die Singleton Instanz des Scan Objekts
     */
    public static Scan getInstance() {
        // Every caller shares this one instance, including the sending thread started by
        // processAndSendShipmentsGroup.
        return instance;
    }

    /**
     * Der Knoten wird gelöscht, wenn der Kunde das Stück nicht mehr haben will.
     *
     * @param parent
     */
    public void removeParentFromCustomerRelationlist(String parent) {
        // Drops the parent together with all its children, including the numbered duplicates.
        customerRelationList.remove(parent);
    }

    /**
     * Um die Liste abzuschicken.
     *
     * @param parent
     *
     * @return
     */
    public ArrayList getCustomerRelationList(String parent) {
        // Returns the live list, or null when the parent was never added.
        return customerRelationList.get(parent);
    }

    /**
     * Ordnet einem Knoten ein Packstück zu. Doppelte Einträge werden hochgezählt.
     * <p>
     * Knoten werden mit removeParentFromCustomerRelationlist gelöscht.
     *
     * @param parent
     * @param child
     */
    public void setChildToCustomerRelationList(String parent, String child) {
        // Duplicates get a numbered suffix: if "A" and "A-1" are already listed, adding "A" stores
        // "A-2". Suffixes run from 1 to 99, so once "A-1" through "A-99" exist, a further "A" is
        // silently not added.
        int i;

        // The parent's list is created on first use, so children can be added without registering
        // the parent first.
        if (!customerRelationList.containsKey(parent)) {
            log("scanList not contain parent");
            customerRelationList.put(parent, new ArrayList<String>());
        }

        if (customerRelationList.get(parent).contains(child)) {
            // Doppelte hochzählen im Format TCS000001-1
            for (i = 1; i < 100; i++) {
                if (!customerRelationList.get(parent).contains(child + "-" + i)) {
                    customerRelationList.get(parent).add(child + "-" + i);
                    break;
                }
            }
        } else {
            log("scanList not contain child");
            customerRelationList.get(parent).add(child);
        }
    }


    /**
     * Unlike unsetAll, which sets the field to null, this leaves an empty list behind.
     */
    public void removeShipments() {
        shipmentList = new ArrayList<Shipment>();
    }

    public List<Shipment> getShipmentList() {
        // Created lazily here, so this getter never returns null even after unsetAll.
        if (shipmentList == null) {
            shipmentList = new ArrayList<>();
        }

        return shipmentList;
    }

    /**
     * @param shipment
     */
    private void checkShipmentForExtras(Shipment shipment) {
        // Both flags only move one way here: a later shipment with exchange 0 or with another
        // accepted value does not undo them.
        if (shipment.getPackingUnitExchange() != 0) {
            packingUnitExchange = true;
        }

        if ((shipment.getAccepted() != null) && (shipment.getAccepted() == -1)) {
            isAccepted = shipment.getAccepted();
        }
    }

    public void addShipment(Shipment shipment) {

        // A null shipment is ignored, so lookups that yield null add nothing.
        if (shipment == null){
            return;
        }

        if (shipmentList == null) {
            shipmentList = new ArrayList<Shipment>();
        }

        // Runs before the duplicate check, so a replaced duplicate still sets the flags.
        checkShipmentForExtras(shipment);

        // sicherheitshalber nochmal nach duplicate suchen
        Shipment shipmentToDelete = null;

        // Shipments are matched by shipment id. Since every add removes an earlier entry with the
        // same id, the list holds at most one per id.
        for (Shipment pst : shipmentList) {
            if (shipment.getShipmentId().equals(pst.getShipmentId())) {
                log("addShipment removeDuplicate");
                shipmentToDelete = pst;
            }
        }

        if (shipmentToDelete != null) {
            shipmentList.remove(shipmentToDelete);
        }

        log("addShipment: " + shipment.getShipmentId());
        // The new or replacing shipment always goes to the end: adding B again to [A, B, C] gives
        // [A, C, B].
        shipmentList.add(shipmentList.size(), shipment);
    }

    /**
     * Fügt das erste Packstück der Liste hinzu.
     * <p>
     * Wenn die Liste leer ist, wird nichts hinzugefügt.
     *
     * @param ps
     */
    public void addShipments(List<Shipment> ps) {

        if (ps == null){
            return;
        }

        if (ps.isEmpty()) {
            return;
        }

        // Only the first shipment of the list is added, even when the list holds several.
        addShipment(ps.get(0));
    }

    /**
     * Hiermit können Sie mehr als ein Packstück in der Liste unterbringen.
     *
     * @param shipments
     */
    public void addAllShipments(List<Shipment> shipments) {

        if (shipments == null){
            return;
        }

        if (shipments.isEmpty()) {
            return;
        }

        // Each shipment goes through addShipment, so ids already present are replaced and not
        // doubled.
        for (Shipment s : shipments) {
            addShipment(s);
        }
    }

    /*
     * scanItems
     */

    public void setBarcodes(List<CodeItem> barcodeList) {
        log("set barcode true");
        // A null list counts as empty and so clears every scanned code.
        if (barcodeList == null) {
            barcodeList = new ArrayList<CodeItem>();
        }
        log("set barcode is " + barcodeList);
        for (CodeItem it : barcodeList) {
            log("set barcode item " + it.getBarcode());
        }

        // The final list is refilled in place, so lists obtained earlier from getScanItems see the
        // new content.
        scanItems.clear();
        scanItems.addAll(barcodeList);
    }

    /**
     * Wenn true, werden die Adressfelder beim Senden mitgeschickt.
     *
     * @param addressFieldWasChanged true
     */
    public void setAddressFieldWasChanged(boolean addressFieldWasChanged) {
        this.addressFieldWasChanged = addressFieldWasChanged;
    }

    /**
     * Returns the live list; callers that change it change the scan directly.
     */
    public List<CodeItem> getScanItems() {
        return this.scanItems;
    }

    /*
     * Shipment Methoden
     */

    public boolean shipmentIsFound() {
        return foundShipment;
    }

    /** A shipment picked for the scan (JobsActivity) counts as found; unsetAll clears it. */
    public void setShipmentIsFound(boolean foundShipment) {
        this.foundShipment = foundShipment;
    }

    /**
     * Wenn needsShipments mit sender gerufen wird, dann wird nach Versender Informationen
     * gesucht, ansonsten der Empfänger.
     *
     * @param sender
     *
     * @return
     */
    public boolean needsShipments(boolean sender) {
        // Looks up by all scanned codes with the current status, searching online when the local
        // search finds nothing; returns true when nothing was found at all.
        return needsShipments(null, sender, status, false);
    }

    /**
     * Sucht lokal Packstücke zu einem Teil eines Barcodes.
     *
     * @return true, wenn keine Packstücke gefunden wurden
     */
    public boolean needShipmentByPartOfBarcode(String part, boolean rescan) {

        List<Shipment> shipments = null;

        // With rescan set, or with no part, no lookup happens and the method returns true.
        if ((part != null) && !rescan) {
            shipments = DataManager.getInstance().lookupShipmentByBarcodePart(part);
        }

        log("shipments found needShipment ByPartOfBarcode: " + (shipments == null ? "null" : shipments));

        boolean needShipment = shipments == null || shipments.isEmpty();

        if (!needShipment) {
            // Only the first match is added, even if the barcode part matched several shipments.
            addShipments(shipments);
            // unsetAll clears it again.
            foundShipment = true;
        }

        return needShipment;
    }

    /**
     * Hiermit werden Packstücke hinzugefügt, wenn keine Packstücke in unserer internen Liste
     * gefunden werden.
     *
     * @param sender ist ROLE_SENDER erkannt worden?
     */
    public boolean needsShipments(String list_id, boolean sender, Long status) {
        return needsShipments(list_id, sender, status, false);
    }


    /**
     * Sucht Packstücke zuerst lokal, ansonsten online.
     *
     * @return true, wenn keine Packstücke gefunden wurden (bei local nur die lokale Suche)
     */
    public boolean needsShipments(String list_id, boolean sender, Long status, boolean local) {

        // Selects which name field DataManager uses for the lookup: sender_name for the sender
        // role, recipient_name otherwise.
        String key;
        if (sender) {
            key = "sender_name";
        } else {
            key = "recipient_name";
        }

        List<Shipment> shipments = null;
        // A null list_id means the lookup runs over all scanned codes; otherwise it runs for that
        // one id.
        if (list_id == null) {
            shipments = DataManager.getInstance().lookupShipments(getScanItems(), key);
        } else {
            shipments = DataManager.getInstance().lookupShipments(list_id, key);
        }

        // isEmpty is called directly on the lookup result, so this path needs lookupShipments to
        // return a list.
        log("shipment found needShipment on local db isEmpty: " + shipments.isEmpty());

        List<Shipment> shipmentForBarcodes = shipments;

        log("shipmentForBarcodes: " + shipmentForBarcodes.toString());
        for (Shipment shi : shipmentForBarcodes) {
            log("Shipment found local: " + shi.getShipmentId());
        }

        boolean needShipment = shipments.isEmpty();

        // When the local search found shipments, the online search starts on its own thread
        // without being waited for, and the local result is what gets added.
        if (!needShipment) {
            new Thread(() -> searchOnlineForShipments(list_id, status)).start();
        } else {
            // When nothing was found locally, the online search runs on the calling thread and its
            // result, null when offline, replaces the local one.
            shipmentForBarcodes = searchOnlineForShipments(list_id, status);
        }
        // A lookup of the whole scan list adds every shipment found; one of a single code adds only
        // the first, even when the lookup found several.
        if (list_id == null) {
            addAllShipments(shipmentForBarcodes);
        } else {
            addShipments(shipmentForBarcodes);
        }

        // Example: local empty and online returns one shipment gives true with local set and false
        // without it. Local hits give false in both modes. When offline, the result is null,
        // nothing is added and the method returns true.
        return local ? needShipment : (shipmentForBarcodes == null || shipmentForBarcodes.isEmpty());
    }

    private List<Shipment> searchOnlineForShipments(String list_id, Long status) {
        List<Shipment> shipmentForBarcodes = null;

        // When offline, no request is made and null is returned.
        if (DataManager.getInstance().isOnline()) {
            if (list_id == null) {
                shipmentForBarcodes = Connection.getInstance().getShipmentByBarcodes(getScanItems(), status);
            } else {
                shipmentForBarcodes = Connection.getInstance().getShipmentByBarcodes(list_id, status);
            }
        }

        log("shipment found needShipment remote: " + shipmentForBarcodes);

        return shipmentForBarcodes;
    }


    public void setShipmentForForm(ShipmentForForm shipmentForForm) {
        this.shipmentForForm = shipmentForForm;
    }

    public ShipmentForForm getShipmentForForm() {
        return shipmentForForm;
    }

    public void setSignature(List<String[]> signature) {
        // The signature time is taken now and is later sent as client_datetime unless
        // manipulatedDate is set.
        this.atSignature = TCDatetime.getInstance().getDate();
        this.signature = signature;
    }

    public void setManipulatedDate(Date manipulatedDate) {
        this.manipulatedDate = manipulatedDate;
    }

    public List<String[]> getSignature() {
        return signature;
    }

    /*
     * send Data
     */

    public void readyWrapper() {
        // Sends the current group with PUT to the AISHIPMENT endpoint and no completion listener.
        ready("PUT", "AISHIPMENT");
    }

    public void ready(String method, String endpoint) {
        // Reads the group from the singleton, so the group must be set through setGroupReference
        // before this call.
        processAndSendShipmentsGroup(Scan.getInstance().getGroupReference(),method,endpoint);
    }

    //extern
    public void processAndSendShipmentsGroup(String groupReference, String method, String endpoint) {
        // Same as the four-argument form with no listener to notify.
        processAndSendShipmentsGroup(groupReference, method, endpoint, null);
    }

    /**
     * Baut die Daten der Packstücke einer Gruppe auf und sendet sie in einem Hintergrundthread.
     * Danach wird die Instanz zurückgesetzt und der Listener im Hauptthread benachrichtigt.
     */
    //extern with listener
    public void processAndSendShipmentsGroup(String groupReference, String method, String endpoint,  final OnProcessCompleteListener listener) {

        List<JSONObject> jsons;

        // AIPROGRESS sends one payload built from the in-memory shipmentList, AIPIECES one built
        // from the scanned codes and the customer relation list. Every other endpoint loads
        // shipments by group reference. For AISHIPMENT, the local shipment status is updated
        // before the payloads are built.
        if ("AIPROGRESS".equals(endpoint)) {
            jsons = getDataJsonsForAiProgressFromShipmentList();
        } else if ("AIPIECES".equals(endpoint)) {
            jsons = new ArrayList<>();
            jsons.add(getDataJson());
        } else {
            // Screens that chose no group send the groups of all shipments found, one after another.
            List<String> groups = new ArrayList<>();
            // Example: shipments in groups G1, G2, G1 give the group list [G1, G2], kept in list
            // order.
            if (groupReference != null) {
                groups.add(groupReference);
            } else {
                for (Shipment shipment : getShipmentList()) {
                    if (!groups.contains(shipment.getGroupReference())) groups.add(shipment.getGroupReference());
                }
            }
            jsons = new ArrayList<>();
            for (String group : groups) {
                if ("AISHIPMENT".equals(endpoint)) {
                    DataManager.getInstance().updateShipmentStatusIfChanged(group, status, DataManager.getInstance().getContext());
                }

                // One group can add several payloads, one for each status that
                // getDataJsonsForPackages resolves.
                jsons.addAll(getDataJsonsForPackages(group));
            }
        }

        // All payloads are already built at this point on the calling thread; the new thread only
        // uploads them and then resets the shared state.
        Thread thread = new Thread(() -> {
            busy = true;
            try {
                // verhindert, dass die Instanz während des Sendens zurückgesetzt wird
                ignoreAttemptsToResetInstance = true;
                DataManager dm = DataManager.getInstance();
                // Images are queued first and the photo documentation is cleared afterwards;
                // getMedia already copied the photo data into the payloads.
                dm.stackImagesForUpload();

                PDPhotoDocumentation.getInstance().reset();
                for (JSONObject json : jsons) {
                    // Each payload is both put on DataManager's stack and committed to the API
                    // right away.
                    DataManager.getInstance().addItemToStack(json, method, endpoint, null);
                        TCLogger.localLog(this,null,"Scan >> DataManager.getInstance().commitScanToApi - json: " + json.toString());
                        DataManager.getInstance().commitScanToApi(json, method, endpoint);
                }
            } catch (Exception e) {
                // An exception ends the loop, so later payloads of this call are not handed over;
                // the reset in finally still runs.
                e.printStackTrace();
            } finally {
                // Cleared before the reset below, otherwise unsetAll would return without doing
                // anything.
                ignoreAttemptsToResetInstance = false;
                // After an extra round, only its data and barcodes are reset and the rest of the
                // scan stays; otherwise everything is cleared, scanned codes included.
                if (extraVariationSitups) {
                    unsetExtraRoundData();
                } else {
                    unsetAll(false);
                }
                busy = false;

                if (listener != null) {
                    // The listener is posted to the main looper, so it runs on the UI thread after
                    // the reset, even if the upload failed.
                    new Handler(Looper.getMainLooper()).post(() -> listener.onProcessComplete());
                }
            }
        });
        thread.start();
    }

    /**
     * Builds one payload for all shipments in memory using the screen status; with an empty list
     * it returns no payloads, and the send thread then only resets the state.
     */
    private List<JSONObject> getDataJsonsForAiProgressFromShipmentList() {
        List<JSONObject> jsons = new ArrayList<>();
        List<Shipment> shipments = getShipmentList();
        if (shipments != null && !shipments.isEmpty()) {
            jsons.add(createDataJsonForShipments(shipments, status));
        } else {
            log("AIPROGRESS payload build skipped: shipmentList is empty");
        }
        return jsons;
    }

    /**
     * @return true while a scan is being sent.
     */
    public static boolean isBusy() {
        // Read without locking; it is true between the start and the end of a sending thread.
        return busy;
    }

    /**
     * Unbenutzt i.e. Regenerierung von Statusmeldungen.
     */
    @Deprecated
    private void fetchAll() {
        if (DataManager.getInstance().isOnline()) {
            needsShipments(true);
            needsShipments(false);
        }
    }

    private JSONObject getDataJsonRefactored() {
        log("parsing shipments");
        JSONObject json = new JSONObject();
        json.put("shipment", getShipmentsJson(false));
        json.put("latitude", TCGeoLocation.getInstance().getLatString());
        json.put("longitude", TCGeoLocation.getInstance().getLongString());
        json.put("media", getMedia());
        json.put("mobiletransaction", DataManager.getInstance().sha1(json.toString()));
        if (manipulatedDate != null) {
            json.put("client_datetime", TCDateHelper.getTimeString(manipulatedDate));
        } else if (atSignature != null) {
            json.put("client_datetime", TCDateHelper.getTimeString(atSignature));
        } else {
            json.put("client_datetime", TCDateHelper.getTimeString(TCDatetime.getInstance().getDate()));
        }

        log("data: ", json.toString());

        log("ScanItems da" + getBarcodesJson());

        if (!getBarcodesJson().isEmpty()) {
            log("barcodes in getDataJson: " + getBarcodesJson());
            json.put("barcodes", getBarcodesJson());
        } else {
            log("TrackCodes in getDataJson: " + getTrackCodesJson());
            json.put("trackcodes", getTrackCodesJson());
        }

        json.put("status_id", status);

        //        accepted
        if (SettingsFromDB.getInstance().get(2) == 1) {
            json.put("accepted", 1);
        } else {
            if (SettingsFromDB.getInstance().get(2) == 0) {
                json.put("accepted", 1);
            } else {
                json.put("accepted", -1);
            }
        }

        if (variations != null) {
            JSONArray array = new JSONArray();

            for (int i = 0; i < variations.size(); i++) {
                array.add(variations.get(i));
            }
            json.put("variation", array);
        }

        if (variation_id != null) {
            json.put("variation_status_id", variation_id);
        }

        return getAdditionalDataJson(json);
    }


    /**
     * @return the json
     */
    private JSONObject getDataJson() {
        // Used for AIPIECES: one payload over the whole scan, built on top of
        // getMandatoryDataJson.
        log("parsing shipments");

        JSONObject json = getMandatoryDataJson();

        log("ScanItems da" + getBarcodesJson());

        // Scanned codes that are not track codes go out as barcodes. Only when there are none are
        // the track codes of shipmentList sent instead, so a scan made only of track codes sends
        // "trackcodes".
        if (!getBarcodesJson().isEmpty()) {
            log("barcodes in getDataJson: " + getBarcodesJson());
            json.put("barcodes", getBarcodesJson());
        } else {
            log("TrackCodes in getDataJson: " + getTrackCodesJson());
            json.put("trackcodes", getTrackCodesJson());
        }

        json.put("status_id", status);

        //        accepted
        if (SettingsFromDB.getInstance().get(2) == 1) {
            // The payload's accepted is 1 when SettingsFromDB returns 1 or 0 for key 2, and -1 for
            // any other value; the isAccepted field is not used here.
            json.put("accepted", 1);
        } else {
            if (SettingsFromDB.getInstance().get(2) == 0) {
                json.put("accepted", 1);
            } else {
                json.put("accepted", -1);
            }
        }

        // The entries are copied in order; a list created but left empty still sends an empty
        // "variation" array.
        if (variations != null) {
            JSONArray array = new JSONArray();

            for (int i = 0; i < variations.size(); i++) {
                array.add(variations.get(i));
            }
            json.put("variation", array);
        }

        if (variation_id != null) {
            json.put("variation_status_id", variation_id);
        }

        // Adds the customer relation list under customerScanlist when it has at least one parent.
        return getAdditionalDataJson(json);
    }

    private JSONObject extractExtraRoundDataJson() {

        JSONObject json = getMandatoryDataJson();

        json.put("status_id", extraRoundStatus);
        json.put("barcodes", getExtraRoundBarcodesJson());

        if (variations != null) {
            JSONArray array = new JSONArray();

            for (int i = 0; i < array.size(); i++) {
                array.add(array.get(i));
            }

            json.put("variation", array);
        }

        if (variation_id != null) {
            json.put("variation_status_id", variation_id);
        }

        // die verarbeiteten Barcodes aus dem Scan löschen
        removeExtraRoundBarcodesFromScanItems();


        return json;
    }

    private JSONArray getExtraRoundBarcodesJson() {
        JSONArray array = new JSONArray();
        log("extraround BarcodeJson:  " + extraVariationSitupsBarcodes);

        for (String barcode : extraVariationSitupsBarcodes) {
            array.add(barcode);
        }

        return array;

    }

    private JSONObject getMandatoryDataJson() {
        JSONObject json = new JSONObject();
        // With an empty shipmentList, getShipmentsJson builds a single entry from the form
        // addresses instead of from shipments.
        json.put("shipment", getShipmentsJson(getShipmentList().isEmpty()));
        json.put("latitude", TCGeoLocation.getInstance().getLatString());
        json.put("longitude", TCGeoLocation.getInstance().getLongString());
        // Priority for client_datetime: manipulatedDate, then atSignature, then the current time.
        if (manipulatedDate != null) {
            json.put("client_datetime", TCDateHelper.getTimeString(manipulatedDate));
        } else if (atSignature != null) {
            json.put("client_datetime", TCDateHelper.getTimeString(atSignature));
        } else {
            json.put("client_datetime", TCDateHelper.getTimeString(TCDatetime.getInstance().getDate()));
        }
        json.put("media", getMedia());
        // The hash covers only the keys put so far (shipment, coordinates, client_datetime,
        // media); barcodes, status and variations added later do not change it.
        json.put("mobiletransaction", DataManager.getInstance().sha1(json.toString()));
        log("data: ", json.toString());

        return json;
    }

    private JSONObject getAdditionalDataJson(JSONObject json) {
        // The map itself is put into the JSON, so its ArrayList values are serialized as arrays.
        if (customerRelationList != null && customerRelationList.size() > 0) {
            json.put("customerScanlist", customerRelationList);
        }

        return json;
    }

    /**
     * Führt die Trackcodes aus den scanItems und den Packstücken zusammen und lädt die
     * Packstücke neu.
     * <p>
     * Sie wird nicht benutzt.
     */
    @Deprecated
    private void consolidate() {
        List<String> trackCodesFromList = getTrackCodesFromList();
        log("trackCodesFromList: ", trackCodesFromList.toString());
        List<String> trackCodesFromShipments = getTrackCodesFromShipments();
        log("trackCodesFromShipments: ", trackCodesFromShipments.toString());

        Set<String> codeSet = new HashSet<>();
        codeSet.addAll(trackCodesFromList);
        codeSet.addAll(trackCodesFromShipments);

        shipmentList = null;

        for (String s : codeSet) {
            Shipment shipment = DataManager.getInstance().getShipmentByTrackCode(s);
            log("Add to Scan: " + s + shipment);
            addShipment(shipment);
        }
    }

    /**
     * Empties the existing list in place, unlike removeShipments, which replaces it, and unsetAll,
     * which sets it to null.
     */
    public void clearShipmentList() {
        if (shipmentList != null) {
            shipmentList.clear();
        }
    }

    private List<String> getTrackCodesFromList() {
        List<String> r = new ArrayList<>();
        for (CodeItem c : getScanItems()) {
            if (c.isTrackCode() && !r.contains(c.getBarcode().toString())) {
                r.add(c.getBarcode().toString());
            }
        }
        return r;
    }

    private List<String> getTrackCodesFromShipments() {
        List<String> r = new ArrayList<>();
        for (Shipment shipment : getShipmentList()) {
            if (!r.contains(shipment.getTrackCode())) {
                r.add(shipment.getTrackCode());
            }
        }
        return r;
    }

    /**
     * Collects the codes of scan items that are not track codes, in scan order and with duplicates
     * kept.
     */
    private JSONArray getBarcodesJson() {
        JSONArray array = new JSONArray();
        log("getBarcodeJson:  " + getScanItems().size());

        for (CodeItem item : getScanItems()) {
            if (!item.isTrackCode()) {
                array.add(item.getBarcode());
            }
        }

        return array;
    }

    /**
     * @return array of track codes for all scanned shipments.
     */

    private JSONArray getTrackCodesJson() {
        // Takes track codes from shipmentList, not from the scanned codes, and skips null entries.
        JSONArray array = new JSONArray();

        for (Shipment shipment : getShipmentList() == null ? new ArrayList<Shipment>() : getShipmentList()) {
            if (shipment != null) {
                array.add(shipment.getTrackCode());
            }
        }

        return array;
    }

    /**
     * Codes starting with "TCS" are replaced by the barcode DataManager maps them to; duplicates
     * are dropped and the order is kept. Example: ["TCS01", "4711", "4711"] gives [barcode of
     * TCS01, "4711"].
     */
    public List<String> getScanItemsCodeStrings() {
        List<String> trackCodes = new ArrayList<String>();

        String barcode;

        for (int i = 0; i < getInstance().getScanItems().size(); i++) {
            log("showScanItems loop");
            try {
                // Trackcodes werden durch den zugehörigen Barcode ersetzt
                if (getInstance().getScanItems().get(i).getBarcode().substring(0, 3).equals("TCS")) {
                    barcode = DataManager.getInstance().getBarcodeByTrackCode(getInstance().getScanItems().get(i).getBarcode());
                } else {
                    barcode = getInstance().getScanItems().get(i).getBarcode();
                }
            } catch (Exception e) {
                // A code shorter than three characters makes substring throw, so it is kept as
                // scanned; any failure of the lookup falls back the same way.
                barcode = getInstance().getScanItems().get(i).getBarcode();
            }


            if (!trackCodes.contains(barcode)) {
                trackCodes.add(barcode);
            }

        }
        return trackCodes;
    }

    /**
     * Baut die Packstück-Daten auf; zurückgegeben wird nur der erste Eintrag.
     *
     * @return
     */
    public JSONArray getShipmentsJson(boolean ignoreShipmentList) {

        // Despite building entries for every shipment, only the first one is returned, as the
        // final block shows.
        JSONArray array = new JSONArray();

        JSONObject item;

        log("ScanItems weg" + getBarcodesJson());

        log("getShipmentJson addressFieldWasChanged " + addressFieldWasChanged);

        // In this branch one synthetic entry is built. Its addresses come from shipmentForForm,
        // else from the first shipment in the list, else none are set.
        if (ignoreShipmentList) {
            log("new Shipment");
            TCAddress recipient = null, sender = null;

            item = new JSONObject();

            if (getShipmentForForm() != null) {
                recipient = getShipmentForForm().getRecipientAddress();
                sender = getShipmentForForm().getSenderAddress();
            } else {
                Shipment shipment = null;
                if (getShipmentList().size() > 0) {
                    shipment = getShipmentList().get(0);
                } else {
                    shipment = null;
                }

                if (shipment != null) {
                    recipient = shipment.getRecipientAddress();
                    sender = shipment.getSenderAddress();
                }
            }

            item.put("status_id", status);
            item.put("with_progress", getWithProgress());

            // Merged after status_id and with_progress, so packaging keys of the same name
            // override them here, unlike in the list branch.
            if (packaging != null) {
                item.putAll(packaging);
            }

            if (recipient != null) {
                item.put("recipient_address_city", recipient.getCity());
                item.put("recipient_address_street", recipient.getStreet());
                item.put("recipient_address_zipcode", recipient.getZip());
                item.put("recipient_company", recipient.getCompany());
                item.put("recipient_name", recipient.getName());
                item.put("recipient_email", recipient.getEmail());
                item.put("recipient_address_additional", recipient.getAdditional());
            }

            if (sender != null) {
                item.put("sender_address_city", sender.getCity());
                item.put("sender_address_street", sender.getStreet());
                item.put("sender_address_zipcode", sender.getZip());
                item.put("sender_company", sender.getCompany());
                item.put("sender_name", sender.getName());
                item.put("sender_email", sender.getEmail());
                item.put("sender_address_additional", sender.getAdditional());
            }

            array.add(item);
        } else {
            // Null shipments are skipped, and each remaining one starts from its own toJson
            // output.
            for (Shipment shipment : getShipmentList()) {
                //wenn überhaupt ein Shipment vorliegt
                if (shipment == null) {
                    continue;
                }

                TCAddress recipient = null, sender = null;
                if (getShipmentForForm() != null) {
                    recipient = getShipmentForForm().getRecipientAddress();
                    sender = getShipmentForForm().getSenderAddress();

                } else {
                    recipient = shipment.getRecipientAddress();
                    sender = shipment.getSenderAddress();
                }

                // shipmentForForm addresses, when present, override the shipment's own addresses
                // for every entry.
                item = shipment.toJson();

                if (packaging != null) {
                    item.putAll(packaging);
                }

                // Written after packaging, so these three keys always carry the scan's values.
                item.put("status_id", status);
                item.put("with_progress", getWithProgress());
                item.put("shipment_id", shipment.getShipmentId());

                // Adressfelder nur mitsenden, wenn sie geändert wurden
                if (!addressFieldWasChanged) {
                    // Without an address change, every address key from toJson is removed, so the
                    // server keeps its stored addresses.
                    item.remove("recipient_address_city");
                    item.remove("recipient_address_street");
                    item.remove("recipient_address_zipcode");
                    item.remove("recipient_company");
                    item.remove("recipient_name");
                    item.remove("recipient_email");
                    item.remove("recipient_address_additional");

                    item.remove("sender_address_city");
                    item.remove("sender_address_street");
                    item.remove("sender_address_zipcode");
                    item.remove("sender_company");
                    item.remove("sender_name");
                    item.remove("sender_email");
                    item.remove("sender_address_additional");
                }

                JSONObject entry = null;

                // get recipient object
                if (recipient != null) {

                    if (addressFieldWasChanged) {

                        item.put("recipient_address_city", recipient.getCity());
                        item.put("recipient_address_street", recipient.getStreet());
                        item.put("recipient_address_zipcode", recipient.getZip());
                        item.put("recipient_company", recipient.getCompany());
                        item.put("recipient_name", recipient.getName());
                        item.put("recipient_email", recipient.getEmail());
                        item.put("recipient_address_additional", recipient.getAdditional());
                    }

                }
                // get sender object
                if (sender != null) {

                    if (addressFieldWasChanged) {
                        item.put("sender_address_city", sender.getCity());
                        item.put("sender_address_street", sender.getStreet());
                        item.put("sender_address_zipcode", sender.getZip());
                        item.put("sender_company", sender.getCompany());
                        item.put("sender_name", sender.getName());
                        item.put("sender_email", sender.getEmail());
                        item.put("sender_address_additional", sender.getAdditional());
                    }
                }

                // add entry to list
                entry = clearEntryBeforeSending(item);
                // isPickedUp is stripped by clearEntryBeforeSending and then put back from the
                // shipment.
                entry.put("isPickedUp", shipment.getIsPickedUp());
                array.add(entry);

            }
        }

        //nur das erste Element zurückgeben
        JSONArray newArr = new JSONArray();
        // Example: three shipments give an array with only the first entry; an empty array stays
        // empty.
        if (!array.isEmpty())
            newArr.add(array.get(0));

        return newArr;
    }

    /**
     * Methode entfernt Felder, die nicht mitgesendet werden sollen.
     *
     * @param item
     *
     * @return
     */
    public JSONObject clearEntryBeforeSending(JSONObject item) {

        // Works on the passed object itself, so the caller's item is changed and the same instance
        // is returned.
        JSONObject newItem = item;

        newItem.remove("sender_address_country");
        newItem.remove("created_by_company_id");
        newItem.remove("sender_avis");
        newItem.remove("shipment_count");
        newItem.remove("delegation_id");
        newItem.remove("isPickedUp");
        newItem.remove("height");
        newItem.remove("sender_address_state");
        newItem.remove("priority");
        newItem.remove("pickup_appointment_from");
        newItem.remove("responsible_member_id");
        newItem.remove("created_by_logisticcompany_id");
        newItem.remove("width");
        newItem.remove("recipient_address_longitude");
        newItem.remove("content");
        newItem.remove("recipient_phone");
        newItem.remove("sender_id");
        newItem.remove("text_color");
        newItem.remove("weight");
        newItem.remove("update_datetime");
        newItem.remove("vehicle_type");
        newItem.remove("recipient_address_state");
        newItem.remove("recipient_id");
        newItem.remove("packing_add_unit");
        newItem.remove("progress_label");
        newItem.remove("sender_email");
        newItem.remove("id");
        newItem.remove("area");
        newItem.remove("recipient_address_latitude");
        newItem.remove("length");
        newItem.remove("require_identification");
        newItem.remove("created_by_member_id");
        newItem.remove("recipient_address_country");
        newItem.remove("recipient_email");
        newItem.remove("sender_address_latitude");
        newItem.remove("completed");
        newItem.remove("ext_additional_reference");
        newItem.remove("packing_unit");
        newItem.remove("sender_address_additional");
        newItem.remove("logisticcompany_id");
        newItem.remove("packing_add_unit_counter");
        newItem.remove("delivery_avis_date");
        newItem.remove("has_transit_documents");
        newItem.remove("auto_fill");
        newItem.remove("sender_phone");
        newItem.remove("delivery_appointment_till");
        newItem.remove("recipient_avis");
        newItem.remove("color");
        newItem.remove("delivery_appointment_from");
        newItem.remove("pickup_appointment_till");
        newItem.remove("packing_add_unit_exchange");
        newItem.remove("sender_address_zipcode");
        newItem.remove("need_receipt");
        newItem.remove("ext_special_reference");
        newItem.remove("creation_datetime");
        newItem.remove("packing_unit_counter");
        newItem.remove("packing_unit_exchange");
        newItem.remove("sender_address_longitude");
        newItem.remove("location_barcode");

        newItem.remove("barcode_label");
        newItem.remove("import_id");
        newItem.remove("import_logisticcompany_external_id");
        newItem.remove("import_logisticcompany_external_label");
        newItem.remove("isDelivered");

        newItem.remove("last_responsible_member_id");
        newItem.remove("responsible_member");

        // The per-shipment accepted key is removed; the payload-level accepted is set separately
        // from SettingsFromDB.
        newItem.remove("accepted");

        return newItem;
    }

    /*
     * media & signature
     */

    /**
     * The media object: Unterschrift, Name des Annehmenden, Gewicht, Packeinheiten und Bilder.
     *
     * @return json
     */
    public JSONObject getMedia() {
        // Every key is added only when its source is set, so an empty scan gives an empty media
        // object.
        JSONObject media = new JSONObject();

        if (getSignatureName() != null && !getSignatureName().isEmpty()) {
            media.put("signature_name", getSignatureName());
        }

        if (getDeliveryWait() != null && !getDeliveryWait().isEmpty()) {
            media.put("delivery_wait", getDeliveryWait());
        }

        if (getSignatureSalutation() != null && !getSignatureSalutation().isEmpty()) {
            media.put("signature_salutation", getSignatureSalutation());
        }

        if (getSignatureJsonArray() != null && !getSignatureJsonArray().isEmpty()) {
            media.put("signature", getSignatureJsonArray());
        }

        if (getTotalWeight() != null) {
            media.put("total_weight", getTotalWeight());
        }

        // The three identity fields are copied as they stand, null values included.
        if (identity != null) {
            media.put("identification_document", identity.identification_document);
            media.put("identification_validity", identity.identification_validity);
            media.put("identification_number", identity.identification_number);
        }

        if (paymentOnDelivery != null) {
            media.put("payment_on_delivery", paymentOnDelivery.toJson());
        }

        if (getPackingUnitCounter() != null && !getPackingUnitCounter().isEmpty()) {
            media.put("packing_unit_counter", getPackingUnitCounterJsonObject());
        }

        if (getPackingUnitCounterDescription() != null && !getPackingUnitCounterDescription().isEmpty()) {
            media.put("packing_unit_counter_description", getPackingUnitCounterDescription());
        }

        JSONObject image = null;

        // The photo set for the current variation_id is preferred; otherwise the set stored under
        // the placeholder key is used, and if neither has photos no imagenode is sent.
        if (PDPhotoDocumentation.getInstance().notEmpty(variation_id)) {
            image = PDPhotoDocumentation.getInstance().toJson(variation_id);
        } else if (PDPhotoDocumentation.getInstance().notEmpty("VARIATIONS_ID_PLACEHOLDER")) {
            image = PDPhotoDocumentation.getInstance().toJson("VARIATIONS_ID_PLACEHOLDER");
        }

        if (image != null) {
            // The image JSON gets the fixed marker type=status before it is attached.
            image.put("type", "status");
            media.put("imagenode", image);
        }

        return media;
    }

    /**
     * Copies the counter map into a fresh JSONObject so the payload does not share the field's
     * map.
     */
    private JSONObject getPackingUnitCounterJsonObject() {
        JSONObject json = new JSONObject();
        json.putAll(packingUnitCounter);

        return json;
    }


    /**
     * Returns null when no signature is set and an empty array for an empty list. Each point keeps
     * only its first three strings: ["10","20","0","x"] becomes ["10","20","0"].
     */
    private JSONArray getSignatureJsonArray() {
        JSONArray sig = new JSONArray();

        // signature ist per default null.

        if (getSignature() == null) {
            return null;
        } else {
            for (String[] coords : getSignature()) {
                JSONArray innercoords = new JSONArray();

                for (int i = 0; i < 3; i++) {
                    innercoords.add(coords[i]);
                }

                sig.add(innercoords);
            }
        }

        return sig;
    }

    private Integer getWithProgress() {

        // Every shipment entry is sent with with_progress = 1.
        return new Integer(1);
    }

    /*
     * Status and Messages
     */
    public void setStatus(Long status) {
        // A null or zero status skips the reset and logging but is still stored below.
        if (status != null && status != 0) {
            if (this.status != status) {
                // Changing the status drops the variation, the variation id, the status text and
                // the screen title, because they belong to the previous status.
                unsetStatusInformation();
            }

            if (status != null) {
                if (status == 7) {
                    TCLogger.logd(this, "!!!!!!!!!!!!!!!!! set status 7 !!!!!!!!!!!!!!!!");
                } else if (status == 6) {
                    TCLogger.logd(this, "!!!!!!!!!!!!!!!!! set status 6 !!!!!!!!!!!!!!!!");
                } else if (status == 4) {
                    TCLogger.logd(this, "!!!!!!!!!!!!!!!!! set status 4 !!!!!!!!!!!!!!!!");
                } else if (status == 9) {
                    TCLogger.logd(this, "!!!!!!!!!!!!!!!!! set status 9 !!!!!!!!!!!!!!!!");
                } else if (status == 0) {
                    TCLogger.logd(this, "!!!!!!!!!!!!!!!!! set status 0 !!!!!!!!!!!!!!!!");
                }
            } else {
                TCLogger.logd(this, "!!!!!!!!!!!!!!!!! set status null !!!!!!!!!!!!!!!!");
            }

            if (variation_id != null) {
                TCLogger.logd(this, "set status current variation_id " + variation_id);
            }

            if (variations != null) {
                TCLogger.logd(this, "set status current variations " + variations);
            }

            if (statusText != null) {
                TCLogger.logd(this, "set status current statusText " + statusText);
            }

        }

        // Always assigned, including null and 0.
        this.status = status;

    }

    public Long getStatus() {

        // Only logs; the stored value is returned unchanged.
        if ((status != null) && (status == 7)) {
            TCLogger.logd(this, "!!!!!!!!!!!!!!!!! get status 7 !!!!!!!!!!!!!!!!");
        }

        if ((status != null) && (status == 6)) {
            TCLogger.logd(this, "!!!!!!!!!!!!!!!!! get status 6 !!!!!!!!!!!!!!!!");
        }

        return status;
    }

    /**
     * Ends an extra round: clears the signature and variation, sets the status back to delivered
     * and removes the round's barcodes from the scan. atSignature is left as it is.
     */
    public void unsetExtraRoundData() {
        log("unsetExtraRoundData");
        signature = null;
        signatureName = null;
        signatureSalutation = null;

        variation_id = null;
        variations = null;
        status = new Long(STATUS_DELIVERED);

        // die letzten Barcodes aus dem Scan löschen
        removeExtraRoundBarcodesFromScanItems();

        // Replaced only after the removal above, which matches scan items against the old list.
        extraVariationSitupsBarcodes = new ArrayList<String>();

        extraVariationSitups = false;
    }

    /**
     * Reset internal extra round data (not the scanned barcodes).
     */
    public void resetExtraRoundAndMoveExtraRoundBarcodesBackToScanItems() {
        // Same reset as unsetExtraRoundData, except that scanItems is not touched, so the round's
        // barcodes stay in the main scan.
        signature = null;
        signatureName = null;
        signatureSalutation = null;

        variation_id = null;
        variations = null;
        status = new Long(STATUS_DELIVERED);

        extraVariationSitupsBarcodes = new ArrayList<String>();

        extraVariationSitups = false;
    }

    private void removeExtraRoundBarcodesFromScanItems() {
        // die verarbeiteten Barcodes aus dem Scan löschen
        List<CodeItem> itemsToRemove = new ArrayList<CodeItem>();

        // Every scan item whose barcode equals any extra-round barcode is collected, so repeated
        // scans of one code are all removed.
        for (int i = 0; i < scanItems.size(); i++) {
            for (int j = 0; j < extraVariationSitupsBarcodes.size(); j++) {
                log("current: " + scanItems.get(i) + " extra:  " + extraVariationSitupsBarcodes.get(j));
                if (scanItems.get(i).getBarcode().equals(extraVariationSitupsBarcodes.get(j))) {
                    itemsToRemove.add(scanItems.get(i));
                    log("remove barcode: " + extraVariationSitupsBarcodes.get(j));
                }
            }
        }

        // Removal happens after the loops so the list is not changed while it is being indexed.
        scanItems.removeAll(itemsToRemove);
    }

    /**
     * unsetstatus leeren
     */
    public void unsetStatusInformation() {
        TCLogger.logd(this, "!!!!!!!!!!!!!!!!! set status unset !!!!!!!!!!!!!!!!");
        // Set to 0 rather than null, so resolveOuterStatusIdForShipment treats the screen status
        // as unset.
        status = 0L;
        variation_id = null;
        variations = null;
        statusText = null;
        workflowScreenTitle = null;
    }

    /*
     *  cleanup
     */

    /**
     * Reset all member data.
     */
    public void unsetAll(boolean rememberScanItems) {
        // The photo reset and the rememberScanItems flag take effect even when the rest of the
        // reset is skipped during sending.
        PDPhotoDocumentation.getInstance().reset();
        this.rememberScanItems = rememberScanItems;

        // While a send is running, the rest of the reset is skipped so the sending thread keeps
        // its state.
        if (ignoreAttemptsToResetInstance) {
            return;
        }

        // This sets the status to delivered, but unsetStatusInformation below sets it to 0, so
        // status ends up 0 after unsetAll.
        unsetExtraRoundData();

        log("reset Scan!!!");

        signature = null;
        signatureName = null;
        signatureSalutation = null;

        // With rememberScanItems the scanned codes survive, while the shipments, status and media
        // are still cleared.
        if (!this.rememberScanItems) {
            scanItems.clear();
        }

        log("rememberScanItems " + this.rememberScanItems);

        shipmentList = null;
        foundShipment = false;
        groupReference = null;

        unsetStatusInformation();

        // Defaultvalues
        onScanning = false;
        signature = null;
        shipmentForForm = null;

        isAccepted = 1;
        // Null, not empty: getPackingUnitCounter can return null until a new map is set.
        packingUnitCounter = null;
        packingUnitExchange = false;
        packingUnitCounterDescription = "";
        totalWeight = "";
        deliveryWait = null;
        identity = null;
        paymentOnDelivery = null;

        atSignature = null;
        manipulatedDate = null;

        addressFieldWasChanged = false;

        // A fresh map replaces the old one, so lists handed out earlier by getCustomerRelationList
        // no longer belong to the scan.
        customerRelationList = new HashMap<>();

        // Runs only on a full reset, not when the reset is skipped during sending.
        DataManager.getInstance().freeMemory();
    }

    /**
     * Komisionier Feature
     *
     * @param Groupreference
     */
    public void addShipmentsFromDataMangerToScanByGroupReference(String Groupreference) {

        // Rebuilds the scan from DataManager's alternative jobs of one group: each match is added
        // as a shipment, and its barcode label, or its track code when the label is empty, becomes
        // a scanned code.
        List<CodeItem> barcodeList = new ArrayList<CodeItem>();

        // The shipment list is emptied first; if no job matches, the shipments stay empty but the
        // previous scanned codes remain.
        this.getInstance().clearShipmentList();

        List<Shipment> alternativeJobs = DataManager.getInstance().getAlternativeJobs();

        if (alternativeJobs == null) {
            log("addShipmentsFromDataMangerToScanByGroupReference: alternativeJobs is null (offline?)");
            return;
        }

        for (Shipment shipment : alternativeJobs) {

            if (shipment.getGroupReference().equals(Groupreference)) {
                String barcode = shipment.getBarcodeLabel();
                if (barcode == null || barcode.length() <= 0) {
                    barcode = shipment.getTrackCode();
                }

                ScanProcessItem item = new ScanProcessItem(barcode);

                item.setSuccess(true);
                item.setActuallyScanned(true);

                this.getInstance().addShipment(shipment);
                barcodeList.add(new CodeItem(barcode));
                // Called inside the loop with the list built so far, so at the end scanItems holds
                // exactly the codes of all matching jobs.
                this.getInstance().setBarcodes(barcodeList);
            }

        }

    }


    /*
     * Builder
     */

    public void setSignatureName(String signatureName) {
        this.signatureName = signatureName;
    }

    public String getSignatureName() {
        return signatureName;
    }

    public void setSignatureSalutation(String signatureSalutation) {
        this.signatureSalutation = signatureSalutation;
    }

    public String getSignatureSalutation() {
        return signatureSalutation;
    }

    /**
     * Counts scanned codes, not entries of shipmentList.
     */
    public Integer getShipmentCount() {
        return scanItems.size();
    }

    // Eher jsonArray für Variation
    public void addVariations(String key, JSONArray vars) {
        log("Variations: " + key + " " + vars.toString());
        // A second call with the same key replaces the earlier array; unsetAll does not clear this
        // map.
        this.variationsMap.put(key, vars);
    }

    public JSONArray getVariations(String key) {
        log("Variation in getVariations " + variationsMap);

        return variationsMap.get(key);
    }

    public void addVariationTextInput(String variation) {
        // The list is created even for a null variation, so a null call alone makes the payload
        // carry an empty "variation" array.
        if (this.getInstance().variations == null) {
            this.getInstance().variations = new ArrayList<String>();
        }

        if (variation != null) {
            this.getInstance().variations.add(variation);
        }

    }

    public String getVariations() {
        if (this.getInstance().variations != null) {
            // Returns the list's toString form, for example "[a, b]", and "" when no variations
            // are set.
            return this.getInstance().variations.toString();
        } else {
            return "";
        }
    }

    public void setVariationInput(String variation_id) {

        TCLogger.logd(this, "!!!!!!!!!!!!!!!!! set status variation " + variation_id + " !!!!!!!!!!!!!!!!");

        try {
            // "12" is stored. "0" keeps the previous id, and a null or non-numeric input throws
            // NumberFormatException, which is caught, so the previous id also stays.
            if (Integer.parseInt(variation_id) != 0) {
                this.variation_id = variation_id;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Always cleared, whether or not the id was accepted.
        variations = null;
    }

    public String getVariationId() {
        return this.variation_id;
    }

    public void addScanItems(List<CodeItem> items) {
        for (CodeItem item : items) {
            // Duplicates are judged by CodeItem.equals; the list itself must not be null.
            if (!scanItems.contains(item)) {
                scanItems.add(item);
            }
        }
    }

    /*
     * Mehrfachaktionen aka Nachsitzen
     */


    public void startExtraVariationSitupsForBarcodes(List<String> barcodes) {
        log("start Extra Round: " + barcodes);

        // A null list ends the round and empties its barcodes. A non-null list, even an empty one,
        // starts the round and adds only the missing barcodes to those already collected.
        extraVariationSitups = (barcodes != null);

        if (extraVariationSitups) {
            for (String barcode : barcodes) {
                if (!extraVariationSitupsBarcodes.contains(barcode)) {
                    extraVariationSitupsBarcodes.add(barcode);
                }
            }
        } else {
            extraVariationSitupsBarcodes.clear();
        }
    }

    public boolean hasExtraVariationSitups() {
        return extraVariationSitups;
    }

    public boolean hasMadeExtraRoundForStatus7() {
        // Reads extraRoundStatus, which only setExtraRoundStatus changes; no reset in this class
        // touches it.
        return extraRoundStatus == STATUS_UNDELIVERED;
    }

    public void setExtraRoundStatus(long status) {
        extraRoundStatus = status;
    }

    public String getEffectiveShipmentCountString() {
        // During an extra round the count of its barcodes is shown, otherwise the count of scanned
        // codes: 3 extra out of 10 scanned gives "3".
        return "" + (extraVariationSitups ? extraVariationSitupsBarcodes.size() : getShipmentCount());
    }

    /**
     * Damit wird nach der Nachsitz-Runde wieder das Gesamtsystem genutzt
     */
    public void clearExtraRoundData() {

        // Only acts during an extra round, ending it and emptying its barcodes.
        if (hasExtraVariationSitups()) {
            startExtraVariationSitupsForBarcodes(null);
        }
    }

    /**
     * Have Barcodes etc. been scanned?
     *
     * @return true, wenn scanItems vorhanden sind
     */
    public boolean hasScanItems() {
        // True when at least one code is scanned, whether or not shipments were found for it.
        return getScanItems().size() > 0;
    }

    public void setGroupReference(String groupReference) {
        this.groupReference = groupReference;
    }

    public String getGroupReference() {
        return this.groupReference;
    }

    public void setClickedVariation(String clickedVariation) {
        this.clickedVariation = clickedVariation;
    }

    public String getClickedVariation() {
        return this.clickedVariation;
    }

    public void setWorkflowScreenTitle(String title) {
        this.workflowScreenTitle = title;
    }

    public String getWorkflowScreenTitle() {
        return this.workflowScreenTitle;
    }

    /**
     * Creates a json per packages status
     * @param groupReferenceRaw to load from local DB.
     * @return the jsons
     */
    private List<JSONObject> getDataJsonsForPackages(String groupReferenceRaw) {
        // Builds one payload per resolved status for a group. Example: three shipments resolving
        // to 6, 6 and 7 give two payloads, in HashMap order and not in list order.
        log("Processing shipments by package with groupReference: " + groupReferenceRaw);

        List<Shipment> shipments = DataManager.getInstance().getShipmentsByGroupReference(groupReferenceRaw);
        boolean shipmentsFromScanMemory = false;
        // Shipments already in memory are used when the local database has none for the group; if
        // both are empty, no payload is built.
        if (shipments == null || shipments.isEmpty()) {
            shipments = getShipmentsForGroupFromScanMemory(groupReferenceRaw);
            if (shipments != null && !shipments.isEmpty()) {
                shipmentsFromScanMemory = true;
                log("getDataJsonsForPackages: no local DB rows for groupReference; using Scan.shipmentList (" + shipments.size() + " shipment(s))");
            }
        }
        // Group shipments by their status (so we can call with the correct status)
        Map<Long, List<Shipment>> shipmentsByStatus = new HashMap<>();

        for (Shipment shipment : shipments) {
            // The status is resolved per shipment, so shipments of one group can be sent under
            // different statuses.
            Long orderedStatus = resolveOuterStatusIdForShipment(shipment, shipmentsFromScanMemory);

            if (!shipmentsByStatus.containsKey(orderedStatus)) {
                shipmentsByStatus.put(orderedStatus, new ArrayList<>());
            }
            shipmentsByStatus.get(orderedStatus).add(shipment);
        }

        // Create a JSON for each status group with the same groupReference
        List<JSONObject> result = new ArrayList<>();

        for (Map.Entry<Long, List<Shipment>> entry : shipmentsByStatus.entrySet()) {
            Long status = entry.getKey();
            List<Shipment> shipmentGroup = entry.getValue();

            // Create JSON for each status group
            JSONObject dataJson = createDataJsonForShipments(shipmentGroup, status);
            result.add(dataJson);
        }

        return result;
    }

    /**
     * Determines the status id to send for a shipment:
     * a) Shipments from the Scan memory or null shipments -> screen status.
     * b) If the shipment's current status is 7 or 39 -> current status.
     * c) Else if screen status is set (!= 0) -> screen status.
     * d) Else the shipment's current status (if not 0 or -1), then its status id.
     * e) Else screen status.
     */
    private Long resolveOuterStatusIdForShipment(Shipment s, boolean shipmentsFromScanMemory) {


        // Examples: screen 6 with current 7 gives 7. Screen 6 with current 5 gives 6. Screen 0
        // with current 5 gives 5, and screen 0 with current -1 and status id 4 gives 4.
        Long scanScreenStatusId = status;
        boolean scanScreenIs7 = scanScreenStatusId != null && scanScreenStatusId == STATUS_UNDELIVERED;

        if (shipmentsFromScanMemory) {
            if (scanScreenIs7) {
                return STATUS_UNDELIVERED;
            }

            return scanScreenStatusId;
        }
        if (s == null) {
            return scanScreenIs7 ? STATUS_UNDELIVERED : scanScreenStatusId;
        }

        // a current status of 7 or 39 always wins
        Integer currentStatusId = s.getCurrentStatusId();
        if (currentStatusId != null && (currentStatusId == 7 || currentStatusId == 39)) {
            return (long) currentStatusId;
        }

        if (scanScreenStatusId != null && scanScreenStatusId != 0L) {
            return scanScreenStatusId;
        }
        if (currentStatusId != null && currentStatusId != 0 && currentStatusId != -1) {
            return (long) currentStatusId;
        }


        Integer statusId = s.getStatusId();
        if (statusId != null && statusId != 0) {
            return (long) statusId;
        }

        // Reached only when every other source is null or zero; the result can then be 0 or null.
        return status;
    }

    /**
     * Returns all shipments of that group currently held in this Scan instance.
     * @param groupReference the group reference
     * @return all shipments of that group currently in the Scan objects memory.
     */
    private List<Shipment> getShipmentsForGroupFromScanMemory(final String groupReference) {
        List<Shipment> matches = new ArrayList<>();
        // A null or empty group matches nothing, so shipments with no group reference are never
        // picked up here.
        if (groupReference == null || groupReference.isEmpty()) {
            return matches;
        }

        final List<Shipment> inMemory = getShipmentList();
        if (inMemory == null) {
            return matches;
        }

        for (Shipment shipment : inMemory) {
            if (shipment == null) {
                continue;
            }
            if (groupReference.equals(shipment.getGroupReference())) {
                matches.add(shipment);
            }
        }

        return matches;
    }

    /**
     * Creates a JSON object for a specific set of shipments with the same status
     */
    private JSONObject createDataJsonForShipments(List<Shipment> shipments, Long status) {
        // Same payload layout as getDataJson, but the codes come from the given shipments' barcode
        // labels and status_id is the passed status.
        log("Creating data JSON for status: " + status + " with " + shipments.size() + " shipments");

        JSONObject json = new JSONObject();
        json.put("shipment", getShipmentsJsonForList(shipments));
        json.put("latitude", TCGeoLocation.getInstance().getLatString());
        json.put("longitude", TCGeoLocation.getInstance().getLongString());
        json.put("media", getMedia());
        // Here the hash is taken before client_datetime is added, so it covers only shipment,
        // coordinates and media.
        json.put("mobiletransaction", DataManager.getInstance().sha1(json.toString()));

        if (manipulatedDate != null) {
            json.put("client_datetime", TCDateHelper.getTimeString(manipulatedDate));
        } else if (atSignature != null) {
            json.put("client_datetime", TCDateHelper.getTimeString(atSignature));
        } else {
            json.put("client_datetime", TCDateHelper.getTimeString(TCDatetime.getInstance().getDate()));
        }

        JSONArray barcodesJson = getBarcodesJsonForShipments(shipments);
        if (!barcodesJson.isEmpty()) {
            log("barcodes in createDataJsonForShipments: " + barcodesJson);
            json.put("barcodes", barcodesJson);
        } else {
            JSONArray trackCodesJson = getTrackCodesJsonForShipments(shipments);
            log("TrackCodes in createDataJsonForShipments: " + trackCodesJson);
            json.put("trackcodes", trackCodesJson);
        }

        // The status of this payload's group, which may differ from the screen status used inside
        // the shipment entries.
        json.put("status_id", status);

        //        accepted
        if (SettingsFromDB.getInstance().get(2) == 1) {
            json.put("accepted", 1);
        } else {
            if (SettingsFromDB.getInstance().get(2) == 0) {
                json.put("accepted", 1);
            } else {
                json.put("accepted", -1);
            }
        }

        if (variations != null) {
            JSONArray array = new JSONArray();

            for (int i = 0; i < variations.size(); i++) {
                array.add(variations.get(i));
            }
            json.put("variation", array);
        }

        if (variation_id != null) {
            json.put("variation_status_id", variation_id);
        }

        return getAdditionalDataJson(json);
    }

    /**
     * Gibt das Array mit den Informationen der übergebenen Packstücke zurück.
     *
     * @param shipments
     *
     * @return
     */
    private JSONArray getShipmentsJsonForList(List<Shipment> shipments) {
        // Unlike getShipmentsJson, every shipment is returned and each one's own addresses are
        // used, ignoring shipmentForForm.
        JSONArray array = new JSONArray();

        for (Shipment shipment : shipments) {
            if (shipment == null) {
                continue;
            }

            TCAddress recipient = null, sender = null;
            recipient = shipment.getRecipientAddress();
            sender = shipment.getSenderAddress();

            JSONObject item = shipment.toJson();

            if (packaging != null) {
                item.putAll(packaging);
            }

            item.put("status_id", status);
            item.put("with_progress", getWithProgress());
            item.put("shipment_id", shipment.getShipmentId());

            // put address fields
            if (addressFieldWasChanged) {
                if (recipient != null) {
                    item.put("recipient_address_city", recipient.getCity());
                    item.put("recipient_address_street", recipient.getStreet());
                    item.put("recipient_address_zipcode", recipient.getZip());
                    item.put("recipient_company", recipient.getCompany());
                    item.put("recipient_name", recipient.getName());
                    item.put("recipient_email", recipient.getEmail());
                    item.put("recipient_address_additional", recipient.getAdditional());
                }

                // get sender object
                if (sender != null) {
                    item.put("sender_address_city", sender.getCity());
                    item.put("sender_address_street", sender.getStreet());
                    item.put("sender_address_zipcode", sender.getZip());
                    item.put("sender_company", sender.getCompany());
                    item.put("sender_name", sender.getName());
                    item.put("sender_email", sender.getEmail());
                    item.put("sender_address_additional", sender.getAdditional());
                }
            } else {
                item.remove("recipient_address_city");
                item.remove("recipient_address_street");
                item.remove("recipient_address_zipcode");
                item.remove("recipient_company");
                item.remove("recipient_name");
                item.remove("recipient_email");
                item.remove("recipient_address_additional");

                item.remove("sender_address_city");
                item.remove("sender_address_street");
                item.remove("sender_address_zipcode");
                item.remove("sender_company");
                item.remove("sender_name");
                item.remove("sender_email");
                item.remove("sender_address_additional");
            }

            JSONObject entry = clearEntryBeforeSending(item);
            entry.put("isPickedUp", shipment.getIsPickedUp());

            array.add(entry);
        }

        return array;
    }

    /**
     * Filters shipments with barcode list.
     */
    private JSONArray getBarcodesJsonForShipments(List<Shipment> shipments) {
        // Keeps labels that checkTrackCode rejects. Shipments without a label appear in neither
        // this list nor the track code list.
        JSONArray array = new JSONArray();
        for (Shipment shipment : shipments) {
            String barcode = shipment.getBarcodeLabel();

            // If any shipment yields a barcode here, createDataJsonForShipments sends no
            // "trackcodes" key, even for shipments of the same payload whose label is a track
            // code.
            if (barcode != null && !barcode.isEmpty() && !shipment.checkTrackCode(barcode)) {
                array.add(barcode);
            }
        }

        log("getBarcodeJson for shipments: " + array.size() + " barcodes");

        return array;
    }

    /**
     * Filters shipments with tracking code list.
     */
    private JSONArray getTrackCodesJsonForShipments(List<Shipment> shipments) {
        JSONArray array = new JSONArray();
        for (Shipment shipment : shipments) {
            String barcode = shipment.getBarcodeLabel();
            // The complement of getBarcodesJsonForShipments: labels that checkTrackCode accepts.
            if (barcode != null && !barcode.isEmpty() && shipment.checkTrackCode(barcode)) {
                array.add(barcode);
            }
        }

        log("getTrackCodesJson for shipments: " + array.size() + " track codes");
        return array;
    }

    /**
     * Called on the main thread once a send has finished and the scan has been reset, whether or
     * not the upload succeeded.
     */
    public interface OnProcessCompleteListener {
        void onProcessComplete();
    }
}
