/*
 * Reads an AIXM or OFMX snapshot XML stream with a pull parser and hands the resulting air spaces,
 * aerodromes and POI points to the loader. A flat state machine tracks the open element path.
 * processStartTag moves current deeper for known child elements. processTextTag stores trimmed
 * text into whichever object the current path names. processEndTag steps back out and commits
 * finished objects into maps keyed by a mid attribute or a name. Border geometry, CLASS geometry
 * and aerodrome frequencies are resolved only after the whole document is read, so Gbr, Uni and
 * Fqy may appear in any order; an Abd must follow its Ase, an Rwy its Ahp and an Rdn its Rwy,
 * because those lookups run during parsing.
 */
package com.braleza.aviator.airspace;

import android.location.Location;
import android.util.Log;
import android.util.Xml;

import com.google.android.gms.maps.model.LatLng;
import com.braleza.aviator.settings.AltitudeUnits;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.xmlpull.v1.XmlPullParser;

//CHECKSTYLE:OFF MagicNumber
public class AIXMParser extends DataParser {

    private static final String TAG = AIXMParser.class.getSimpleName();

    /**
     * Element names are compared with equals against parser.getName(), so matching is exact and
     * case-sensitive; only the two top-level names are accepted as the root.
     */
    private static final String TAG_TOP = "AIXM-Snapshot";
    private static final String TAG_TOP_OFMX = "OFMX-Snapshot";
    private static final String TAG_ABD = "Abd";
    private static final String TAG_AVX = "Avx";
    private static final String TAG_GBR = "Gbr";
    private static final String TAG_GBV = "Gbv";
    private static final String TAG_ASE = "Ase";
    private static final String TAG_UNI = "Uni";
    private static final String TAG_FQY = "Fqy";
    private static final String TAG_CDL = "Cdl";
    private static final String TAG_GBRUID = "GbrUid";
    private static final String TAG_UNIUID = "UniUid";
    private static final String TAG_ABDUID = "AbdUid";
    private static final String TAG_ASEUID = "AseUid";
    private static final String TAG_AHPUID = "AhpUid";
    private static final String TAG_DPNUID = "DpnUid";
    private static final String TAG_AHPUIDASSOC = "AhpUidAssoc";
    private static final String TAG_FQYUID = "FqyUid";
    private static final String TAG_SERUID = "SerUid";
    private static final String TAG_RWYUID = "RwyUid";
    private static final String TAG_RDNUID = "RdnUid";
    private static final String TAG_CODEID = "codeId";
    private static final String TAG_CODETYPE = "codeType";
    private static final String TAG_CODESTS = "codeSts";
    private static final String TAG_CODEDISTVERLOWER = "codeDistVerLower";
    private static final String TAG_CODEDISTVERUPPER = "codeDistVerUpper";
    private static final String TAG_CODECOMPOSITION = "codeComposition";
    private static final String TAG_VALDISTVERLOWER = "valDistVerLower";
    private static final String TAG_VALDISTVERUPPER = "valDistVerUpper";
    private static final String TAG_VALTRUEBRG = "valTrueBrg";
    private static final String TAG_VALMAGBRG = "valMagBrg";
    private static final String TAG_VALFREQTRANS = "valFreqTrans";
    private static final String TAG_VALFREQREC = "valFreqRec";
    private static final String TAG_VALELEV = "valElev";
    private static final String TAG_VALLEN = "valLen";
    private static final String TAG_GEOLAT = "geoLat";
    private static final String TAG_GEOLONG = "geoLong";
    private static final String TAG_GEOLATARC = "geoLatArc";
    private static final String TAG_GEOLONGARC = "geoLongArc";
    private static final String TAG_TXTNAME = "txtName";
    private static final String TAG_TXTCALLSIGN = "txtCallSign";
    private static final String TAG_TXTDESIG = "txtDesig";
    private static final String TAG_DPN = "Dpn";
    private static final String TAG_RDN = "Rdn";
    private static final String TAG_RWY = "Rwy";
    private static final String TAG_AHP = "Ahp";
    /**
     * The mid attribute is read with a null namespace from AseUid, UniUid, AhpUid and RwyUid start
     * tags, and it is the key that links one element to another.
     */
    private static final String TAG_ATTR_MID = "mid";

    /**
     * State codes for current, each naming an element path below the root. All of them are switch
     * labels, so their values must stay distinct; the decades group them by element (30s Ahp, 40s
     * Uni, 50s Fqy, 60s Rwy, 70s Rdn, 80s Dpn). PATH_END is entered when the root closes.
     */
    private static final int PATH_END = -1;
    private static final int PATH_TOP = 0;
    private static final int PATH_ABD = 1;
    private static final int PATH_ASE = 2;
    private static final int PATH_ABD_AVX = 3;
    private static final int PATH_ABD_AVX_GBRUID = 4;
    private static final int PATH_GBR = 5;
    private static final int PATH_GBR_GBRUID = 6;
    private static final int PATH_GBR_GBV = 7;
    private static final int PATH_GBR_GBV_CODETYPE = 8;
    private static final int PATH_GBR_GBV_GEOLAT = 9;
    private static final int PATH_GBR_GBV_GEOLONG = 10;
    private static final int PATH_ASE_ASEUID = 11;
    private static final int PATH_ASE_ASEUID_CODETYPE = 12;
    private static final int PATH_ASE_ASEUID_CODEID = 13;
    private static final int PATH_ASE_TXTNAME = 14;
    private static final int PATH_ASE_CODEDISTVERLOWER = 15;
    private static final int PATH_ASE_VALDISTVERLOWER = 16;
    private static final int PATH_ASE_CODEDISTVERUPPER = 17;
    private static final int PATH_ASE_VALDISTVERUPPER = 18;
    private static final int PATH_ABD_ABDUID = 19;
    private static final int PATH_ABD_ABDUID_ASEUID = 20;
    private static final int PATH_ABD_AVX_CODETYPE = 21;
    private static final int PATH_ABD_AVX_GEOLAT = 22;
    private static final int PATH_ABD_AVX_GEOLONG = 23;
    private static final int PATH_ABD_AVX_GEOLATARC = 24;
    private static final int PATH_ABD_AVX_GEOLONGARC = 25;
    private static final int PATH_ABD_AVX_GBRUID_TXTNAME = 26;
    private static final int PATH_GBR_GBRUID_TXTNAME = 27;
    private static final int PATH_UNI = 40;
    private static final int PATH_UNI_UNIUID = 41;
    private static final int PATH_UNI_UNIUID_CODETYPE = 42;
    private static final int PATH_UNI_AHPUID = 43;
    private static final int PATH_UNI_CODETYPE = 44;
    private static final int PATH_FQY = 50;
    private static final int PATH_FQY_FQYUID = 51;
    private static final int PATH_FQY_FQYUID_SERUID = 52;
    private static final int PATH_FQY_FQYUID_SERUID_UNIUID = 53;
    private static final int PATH_FQY_FQYUID_VALFREQTRANS = 54;
    private static final int PATH_FQY_VALFREQREC = 55;
    private static final int PATH_FQY_CDL = 56;
    private static final int PATH_FQY_CDL_TXTCALLSIGN = 57;
    private static final int PATH_RWY = 60;
    private static final int PATH_RWY_RWYUID = 61;
    private static final int PATH_RWY_RWYUID_AHPUID = 62;
    private static final int PATH_RWY_RWYUID_TXTDESIG = 63;
    private static final int PATH_RWY_CODESTS = 64;
    private static final int PATH_RWY_VALLEN = 65;
    private static final int PATH_RWY_CODECOMPOSITION = 66;
    private static final int PATH_RDN = 70;
    private static final int PATH_RDN_RDNUID = 71;
    private static final int PATH_RDN_RDNUID_RWYUID = 72;
    private static final int PATH_RDN_VALMAGBRG = 73;
    private static final int PATH_RDN_VALTRUEBRG = 74;
    private static final int PATH_AHP = 30;
    private static final int PATH_AHP_AHPUID = 31;
    private static final int PATH_AHP_AHPUID_CODEID = 32;
    private static final int PATH_AHP_TXTNAME = 33;
    private static final int PATH_AHP_GEOLAT = 34;
    private static final int PATH_AHP_GEOLONG = 35;
    private static final int PATH_AHP_VALELEV = 36;
    private static final int PATH_DPN = 80;
    private static final int PATH_DPN_DPNUID = 81;
    private static final int PATH_DPN_DPNUID_CODEID = 82;
    private static final int PATH_DPN_DPNUID_GEOLAT = 83;
    private static final int PATH_DPN_DPNUID_GEOLONG = 84;
    private static final int PATH_DPN_AHPUIDASSOC = 85;
    private static final int PATH_DPN_AHPUIDASSOC_CODEID = 86;
    private static final int PATH_DPN_TXTNAME = 87;

    /**
     * Current path state, one of the PATH_ constants. It only changes while otherDeep is zero, so
     * inside an unknown subtree it keeps pointing at the nearest known ancestor.
     */
    private int current;
    // Nesting depth inside elements that are not handled
    private int otherDeep;

    /**
     * For an open Ase, the object under construction. Inside an Abd, the stored air space its
     * AseUid refers to, or null when that lookup fails, in which case the Abd's vertices are
     * dropped.
     */
    private AirSpace as;
    /**
     * Vertex being filled for the open Gbv or Avx. Text handlers write to it only when it is
     * non-null; at the element's end it is appended to its list and cleared.
     */
    private AirSpace.Reference pr;
    private Aerodrome ad;
    /**
     * Runway under construction during an Rwy. During an Rdn it is briefly reused to reach the
     * stored runway whose bearing text gets appended.
     */
    private Aerodrome.Runway rwy;
    private POI poi;
    private List<LatLng> border;
    /**
     * Shared scratch ids whose meaning depends on the open element. mid holds an air space, unit
     * or runway mid attribute, or a border's name text. mid2 holds the aerodrome mid seen in a Uni
     * or Rwy. End handlers read them, so nested elements must not overwrite them first.
     */
    private String mid;
    private String mid2;
    /**
     * Frequency text and call sign of the open Fqy, paired in uniFreqsMap when it closes.
     */
    private String freq;
    private String callsign;
    /**
     * Integer bearings of the open Rdn, reset to -1 at its start, so a missing or unparsable value
     * stays -1.
     */
    private int rdnDirTrue;
    private int rdnDirMag;
    /**
     * Results collected while parsing and joined afterwards. borders is keyed by Gbr name;
     * airSpaceMap and aerodromes by mid; runways by RwyUid mid. ahp2uniMap maps an aerodrome mid
     * to accepted unit mids, and uniFreqsMap maps a unit mid to a frequency to call sign map.
     */
    private Map<String, List<LatLng>> borders;
    private Map<String, AirSpace> airSpaceMap;
    private Map<String, Aerodrome> aerodromes;
    private Map<String, Aerodrome.Runway> runways;
    private Set<POI> points;
    private Map<String, Set<String>> ahp2uniMap;
    private Map<String, Map<String, String>> uniFreqsMap;
    /**
     * Set by a Uni codeType when the text is one of the accepted unit types, and cleared at every
     * Uni end.
     */
    private boolean uniCodeOk;

    private XmlPullParser parser;

    /**
     * Only hands the loader and stream to DataParser; no parsing happens until doInBackground
     * runs.
     */
    AIXMParser(BackgroundLoader loader, InputStream inputStream) {
        super(loader, inputStream);
    }

    @Override
    protected Void doInBackground(Void... params) {

        // Each run starts at PATH_TOP with fresh, empty result collections.
        current = PATH_TOP;
        borders = new HashMap<String, List<LatLng>>();
        airSpaceMap = new HashMap<String, AirSpace>();
        aerodromes = new HashMap<String, Aerodrome>();
        points = new HashSet<POI>();
        ahp2uniMap = new HashMap<String, Set<String>>();
        uniFreqsMap = new HashMap<String, Map<String, String>>();
        runways = new HashMap<String, Aerodrome.Runway>();

        parser = Xml.newPullParser();
        try {

            // With namespaces off, getName returns names as written in the file, which is the form
            // the TAG_ constants expect. The null encoding lets the parser detect it from the
            // stream.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(getInputStream(), null);
            // nextTag skips the prolog and stops on the root start tag. This is why the loop below
            // never passes the root to processStartTag, and why current starts at PATH_TOP.
            parser.nextTag();

            if (!TAG_TOP.equals(parser.getName()) && !TAG_TOP_OFMX.equals(parser.getName()))
                throw new RuntimeException("Invalid root tag '" + parser.getName() + "'," +
                    " not AIXM or OFMX file");

            // next reports only document, tag and text events, and only the tag and text kinds are
            // dispatched.
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                switch (parser.getEventType()) {
                    case XmlPullParser.START_TAG:
                        processStartTag();
                        break;
                    case XmlPullParser.TEXT:
                        processTextTag();
                        break;
                    case XmlPullParser.END_TAG:
                        processEndTag();
                }
            }
            Log.i(TAG, "AIXM/OFMX file read, " + airSpaceMap.size() + " sectors read");

            // Air space geometry is resolved first, then aerodromes get their frequencies. Either
            // step may throw, so the loader hears of success only after both finish.
            Set<AirSpace> asp = processReferencesAndCheck();
            Set<Aerodrome> ads = processAerodromes();

            Log.i(TAG, "AIXM/OFMX air space file parsing finished successfully");
            getLoader().loadingFinished(asp, ads, points);

        } catch (Exception e) {
            Log.w(TAG, "AIXM/OFMX air space file parsing error on line " +
                parser.getLineNumber(), e);
            getLoader().loadingFailed();
        } finally {
            // The stream is closed on both outcomes; a failed close is ignored because the result
            // has already been reported.
            if (getInputStream() != null) try {
                getInputStream().close();
            } catch (IOException e) {
                // Ignore
            }
        }

        return null;
    }

    /**
     * Chooses the next state from current and the new element name. Inside an unknown subtree only
     * the depth grows. An unknown child of a known state raises otherDeep without changing
     * current, so its matching end tag is absorbed by processEndTag instead of popping a known
     * state.
     */
    private void processStartTag() {
        if (otherDeep > 0) {
            otherDeep++;
        } else {
            switch (current) {
                case PATH_TOP:
                    // Each known top-level element starts a fresh record; any other element is
                    // skipped together with its whole subtree.
                    if (TAG_ABD.equals(parser.getName())) {
                        current = PATH_ABD;
                    } else if (TAG_GBR.equals(parser.getName())) {
                        current = PATH_GBR;
                        Log.d(TAG, "New border, line " + parser.getLineNumber());
                        // Vertices are appended in document order and stored under the border name
                        // when the Gbr closes.
                        border = new LinkedList<LatLng>();
                    } else if (TAG_ASE.equals(parser.getName())) {
                        current = PATH_ASE;
                        Log.d(TAG, "New airspace, line " + parser.getLineNumber());
                        as = new AirSpace();
                        // A later Abd fills ref on the stored object, so the list must exist
                        // before the AirSpace goes into the map.
                        as.ref = new LinkedList<AirSpace.Reference>();
                    } else if (TAG_AHP.equals(parser.getName())) {
                        current = PATH_AHP;
                        ad = new Aerodrome();
                    } else if (TAG_UNI.equals(parser.getName())) {
                        current = PATH_UNI;
                    } else if (TAG_FQY.equals(parser.getName())) {
                        current = PATH_FQY;
                        // mid is cleared so that an Fqy without a UniUid is not stored under a
                        // unit id left from an earlier element.
                        mid = null;
                        ad = null;
                    } else if (TAG_RWY.equals(parser.getName())) {
                        current = PATH_RWY;
                        rwy = new Aerodrome.Runway();
                    } else if (TAG_RDN.equals(parser.getName())) {
                        current = PATH_RDN;
                        rdnDirMag = rdnDirTrue = -1;
                    } else if (TAG_DPN.equals(parser.getName())) {
                        current = PATH_DPN;
                        poi = new POI();
                    } else {
                        otherDeep++;
                    }
                    break;
                case PATH_ABD: // ABD
                    if (TAG_ABDUID.equals(parser.getName())) {
                        current = PATH_ABD_ABDUID;
                    } else if (TAG_AVX.equals(parser.getName())) {
                        current = PATH_ABD_AVX;
                        // A vertex object is created only when the AseUid lookup found an air
                        // space. Otherwise pr stays null and every text handler for this Avx does
                        // nothing.
                        if (as != null)
                            pr = new AirSpace.Reference();
                    } else {
                        otherDeep++;
                    }
                    break;
                case PATH_ASE: // ASE
                    if (TAG_ASEUID.equals(parser.getName())) {
                        current = PATH_ASE_ASEUID;
                        // This mid becomes the key under which the air space is stored when the
                        // Ase closes.
                        mid = parser.getAttributeValue(null, TAG_ATTR_MID);
                        Log.d(TAG, "Border id " + mid);
                    } else if (TAG_TXTNAME.equals(parser.getName())) {
                        current = PATH_ASE_TXTNAME;
                    } else if (TAG_CODEDISTVERLOWER.equals(parser.getName())) {
                        current = PATH_ASE_CODEDISTVERLOWER;
                    } else if (TAG_VALDISTVERLOWER.equals(parser.getName())) {
                        current = PATH_ASE_VALDISTVERLOWER;
                    } else if (TAG_CODEDISTVERUPPER.equals(parser.getName())) {
                        current = PATH_ASE_CODEDISTVERUPPER;
                    } else if (TAG_VALDISTVERUPPER.equals(parser.getName())) {
                        current = PATH_ASE_VALDISTVERUPPER;
                    } else {
                        otherDeep++;
                    }
                    break;
                case PATH_ASE_ASEUID:
                    if (TAG_CODETYPE.equals(parser.getName())) {
                        current = PATH_ASE_ASEUID_CODETYPE;
                    } else if (TAG_CODEID.equals(parser.getName())) {
                        current = PATH_ASE_ASEUID_CODEID;
                    } else {
                        otherDeep++;
                    }
                    break;
                case PATH_ABD_ABDUID:
                    if (TAG_ASEUID.equals(parser.getName())) {
                        current = PATH_ABD_ABDUID_ASEUID;
                        // The lookup runs immediately, so the referenced Ase must appear earlier
                        // in the file and must have been stored with a non-null type.
                        mid = parser.getAttributeValue(null, TAG_ATTR_MID);
                        as = airSpaceMap.get(mid);
                    } else {
                        otherDeep++;
                    }
                    break;
                case PATH_ABD_AVX:
                    if (TAG_CODETYPE.equals(parser.getName())) {
                        current = PATH_ABD_AVX_CODETYPE;
                    } else if (TAG_GEOLAT.equals(parser.getName())) {
                        current = PATH_ABD_AVX_GEOLAT;
                    } else if (TAG_GEOLONG.equals(parser.getName())) {
                        current = PATH_ABD_AVX_GEOLONG;
                    } else if (TAG_GEOLATARC.equals(parser.getName())) {
                        current = PATH_ABD_AVX_GEOLATARC;
                    } else if (TAG_GEOLONGARC.equals(parser.getName())) {
                        current = PATH_ABD_AVX_GEOLONGARC;
                    } else if (TAG_GBRUID.equals(parser.getName())) {
                        current = PATH_ABD_AVX_GBRUID;
                    } else {
                        otherDeep++;
                    }
                    break;
                case PATH_ABD_AVX_GBRUID:
                    if (TAG_TXTNAME.equals(parser.getName())) {
                        current = PATH_ABD_AVX_GBRUID_TXTNAME;
                    } else {
                        otherDeep++;
                    }
                    break;
                case PATH_GBR: // GBR
                    if (TAG_GBRUID.equals(parser.getName())) {
                        current = PATH_GBR_GBRUID;
                    } else if (TAG_GBV.equals(parser.getName())) {
                        current = PATH_GBR_GBV;
                        // Unlike in an Avx, a Gbv always gets a Reference, because it feeds the
                        // border list rather than an air space.
                        pr = new AirSpace.Reference();
                    } else {
                        otherDeep++;
                    }
                    break;
                case PATH_GBR_GBRUID:
                    if (TAG_TXTNAME.equals(parser.getName())) {
                        current = PATH_GBR_GBRUID_TXTNAME;
                    }
                    break;
                case PATH_GBR_GBV:
                    if (TAG_CODETYPE.equals(parser.getName())) {
                        current = PATH_GBR_GBV_CODETYPE;
                    } else if (TAG_GEOLAT.equals(parser.getName())) {
                        current = PATH_GBR_GBV_GEOLAT;
                    } else if (TAG_GEOLONG.equals(parser.getName())) {
                        current = PATH_GBR_GBV_GEOLONG;
                    } else {
                        otherDeep++;
                    }
                    break;
                case PATH_UNI:
                    if (TAG_UNIUID.equals(parser.getName())) {
                        current = PATH_UNI_UNIUID;
                        // Inside a Uni, mid is the unit id and mid2 the aerodrome it belongs to;
                        // both are needed when the Uni closes.
                        mid = parser.getAttributeValue(null, TAG_ATTR_MID);
                    } else if (TAG_AHPUID.equals(parser.getName())) {
                        current = PATH_UNI_AHPUID;
                        mid2 = parser.getAttributeValue(null, TAG_ATTR_MID);
                    } else if (TAG_CODETYPE.equals(parser.getName())) {
                        current = PATH_UNI_CODETYPE;
                    } else {
                        otherDeep++;
                    }
                    break;
                case PATH_UNI_UNIUID:
                    if (TAG_CODETYPE.equals(parser.getName())) {
                        current = PATH_UNI_UNIUID_CODETYPE;
                    } else {
                        otherDeep++;
                    }
                    break;
                case PATH_AHP:
                    if (TAG_AHPUID.equals(parser.getName())) {
                        current = PATH_AHP_AHPUID;
                        // This AhpUid mid is the key that Uni and Rwy elements use to point at the
                        // aerodrome.
                        mid = parser.getAttributeValue(null, TAG_ATTR_MID);
                    } else if (TAG_TXTNAME.equals(parser.getName())) {
                        current = PATH_AHP_TXTNAME;
                    } else if (TAG_GEOLAT.equals(parser.getName())) {
                        current = PATH_AHP_GEOLAT;
                    } else if (TAG_GEOLONG.equals(parser.getName())) {
                        current = PATH_AHP_GEOLONG;
                    } else if (TAG_VALELEV.equals(parser.getName())) {
                        current = PATH_AHP_VALELEV;
                    } else {
                        otherDeep++;
                    }
                    break;
                case PATH_AHP_AHPUID:
                    if (TAG_CODEID.equals(parser.getName())) {
                        current = PATH_AHP_AHPUID_CODEID;
                    } else {
                        otherDeep++;
                    }
                    break;
                case PATH_FQY:
                    if (TAG_FQYUID.equals(parser.getName())) {
                        current = PATH_FQY_FQYUID;
                    } else if (TAG_VALFREQREC.equals(parser.getName())) {
                        current = PATH_FQY_VALFREQREC;
                    } else if (TAG_CDL.equals(parser.getName())) {
                        current = PATH_FQY_CDL;
                    } else {
                        otherDeep++;
                    }
                    break;
                case PATH_FQY_FQYUID:
                    if (TAG_SERUID.equals(parser.getName())) {
                        current = PATH_FQY_FQYUID_SERUID;
                    } else if (TAG_VALFREQTRANS.equals(parser.getName())) {
                        current = PATH_FQY_FQYUID_VALFREQTRANS;
                    } else {
                        otherDeep++;
                    }
                    break;
                case PATH_FQY_FQYUID_SERUID:
                    if (TAG_UNIUID.equals(parser.getName())) {
                        current = PATH_FQY_FQYUID_SERUID_UNIUID;
                        // The unit id comes from the UniUid nested in SerUid and is the key into
                        // uniFreqsMap.
                        mid = parser.getAttributeValue(null, TAG_ATTR_MID);
                    } else {
                        otherDeep++;
                    }
                    break;
                case PATH_FQY_CDL:
                    if (TAG_TXTCALLSIGN.equals(parser.getName())) {
                        current = PATH_FQY_CDL_TXTCALLSIGN;
                    } else {
                        otherDeep++;
                    }
                    break;
                case PATH_RDN: // RDN
                    if (TAG_RDNUID.equals(parser.getName())) {
                        current = PATH_RDN_RDNUID;
                    } else if (TAG_VALMAGBRG.equals(parser.getName())) {
                        current = PATH_RDN_VALMAGBRG;
                    } else if (TAG_VALTRUEBRG.equals(parser.getName())) {
                        current = PATH_RDN_VALTRUEBRG;
                    } else {
                        otherDeep++;
                    }
                    break;
                case PATH_RDN_RDNUID:
                    if (TAG_RWYUID.equals(parser.getName())) {
                        current = PATH_RDN_RDNUID_RWYUID;
                        // An Rdn finds its runway under the same RwyUid mid that the Rwy was
                        // stored with.
                        mid = parser.getAttributeValue(null, TAG_ATTR_MID);
                    } else {
                        otherDeep++;
                    }
                    break;
                case PATH_RWY: // RWY
                    if (TAG_RWYUID.equals(parser.getName())) {
                        current = PATH_RWY_RWYUID;
                        // This mid is the key for later Rdn elements; the AhpUid inside RwyUid
                        // supplies mid2, the owning aerodrome.
                        mid = parser.getAttributeValue(null, TAG_ATTR_MID);
                    } else if (TAG_CODESTS.equals(parser.getName())) {
                        current = PATH_RWY_CODESTS;
                    } else if (TAG_VALLEN.equals(parser.getName())) {
                        current = PATH_RWY_VALLEN;
                    } else if (TAG_CODECOMPOSITION.equals(parser.getName())) {
                        current = PATH_RWY_CODECOMPOSITION;
                    } else {
                        otherDeep++;
                    }
                    break;
                case PATH_RWY_RWYUID:
                    if (TAG_AHPUID.equals(parser.getName())) {
                        current = PATH_RWY_RWYUID_AHPUID;
                        mid2 = parser.getAttributeValue(null, TAG_ATTR_MID);
                    } else if (TAG_TXTDESIG.equals(parser.getName())) {
                        current = PATH_RWY_RWYUID_TXTDESIG;
                    } else {
                        otherDeep++;
                    }
                    break;
                case PATH_DPN: // DPN
                    if (TAG_DPNUID.equals(parser.getName())) {
                        current = PATH_DPN_DPNUID;
                    } else if (TAG_AHPUIDASSOC.equals(parser.getName())) {
                        current = PATH_DPN_AHPUIDASSOC;
                    } else if (TAG_TXTNAME.equals(parser.getName())) {
                        current = PATH_DPN_TXTNAME;
                    } else {
                        otherDeep++;
                    }
                    break;
                case PATH_DPN_DPNUID:
                    if (TAG_CODEID.equals(parser.getName())) {
                        current = PATH_DPN_DPNUID_CODEID;
                    } else if (TAG_GEOLAT.equals(parser.getName())) {
                        current = PATH_DPN_DPNUID_GEOLAT;
                    } else if (TAG_GEOLONG.equals(parser.getName())) {
                        current = PATH_DPN_DPNUID_GEOLONG;
                    } else {
                        otherDeep++;
                    }
                    break;
                case PATH_DPN_AHPUIDASSOC:
                    if (TAG_CODEID.equals(parser.getName())) {
                        current = PATH_DPN_AHPUIDASSOC_CODEID;
                    } else {
                        otherDeep++;
                    }
                    break;
                default:
                    otherDeep++;
            }
        }
    }

    /**
     * Stores the trimmed text of the current leaf element. Whitespace between elements also
     * arrives here, but it lands in states that no case handles, such as PATH_ASE, so it is
     * dropped. Number parse errors propagate and abort the whole run.
     */
    private void processTextTag() {
        String text = parser.getText();
        if (text == null) return;
        text = text.trim();

        switch (current) {
            case PATH_ASE_ASEUID_CODEID:
                as.name = text;
                Log.d(TAG, "AS name (code Id) " + as.name);
                break;
            case PATH_ASE_ASEUID_CODETYPE:
                // parseAixmType either maps an unknown string to UNSPECIFIED, which is kept with a
                // warning, or throws IllegalArgumentException. In the second case type is left
                // null, and processEndTag does not store the air space.
                try {
                    as.type = AirSpace.Type.parseAixmType(text);
                    if (as.type == AirSpace.Type.UNSPECIFIED)
                        Log.w(TAG, "Unknown air space type '" + text + "'");
                } catch (IllegalArgumentException e) {
                    as.type = null;
                }
                break;
            case PATH_ASE_TXTNAME:
                as.refName = text;
                Log.d(TAG, "AS name (txt name) " + as.refName);
                break;
            case PATH_ASE_CODEDISTVERLOWER:
                // parseAltType throws on any code other than ALT, HEI or STD, which aborts the
                // parse.
                as.lowType = parseAltType(text);
                break;
            case PATH_ASE_CODEDISTVERUPPER:
                as.hiType = parseAltType(text);
                break;
            case PATH_ASE_VALDISTVERLOWER:
                // Integer.parseInt accepts only whole numbers, so a value such as "5.5" throws and
                // aborts the parse.
                as.low = Integer.parseInt(text);
                break;
            case PATH_ASE_VALDISTVERUPPER:
                as.high = Integer.parseInt(text);
                break;

            // Shared by Gbv and Avx vertices. valueOf needs the exact name of a ReferenceType
            // constant; anything else throws IllegalArgumentException and aborts the parse.
            case PATH_GBR_GBV_CODETYPE:
            case PATH_ABD_AVX_CODETYPE:
                if (pr != null) {
                    pr.type = AirSpace.ReferenceType.valueOf(text);
                }
                break;
            case PATH_GBR_GBV_GEOLAT:
            case PATH_ABD_AVX_GEOLAT:
                if (pr != null) {
                    pr.lat = parseLat(text);
                }
                break;
            case PATH_GBR_GBV_GEOLONG:
            case PATH_ABD_AVX_GEOLONG:
                if (pr != null) {
                    pr.lon = parseLong(text);
                }
                break;
            case PATH_ABD_AVX_GEOLATARC:
                if (pr != null) {
                    pr.latArc = parseLat(text);
                }
                break;
            case PATH_ABD_AVX_GEOLONGARC:
                if (pr != null) {
                    pr.lonArc = parseLong(text);
                }
                break;
            case PATH_ABD_AVX_GBRUID_TXTNAME:
                if (pr != null) {
                    // This name links an FNT vertex to the Gbr border with the same name; the
                    // lookup happens only after parsing.
                    pr.borderId = text;
                }
                break;
            case PATH_GBR_GBRUID_TXTNAME:
                // A Gbr is keyed by its name text, not by a mid attribute, which is what lets Avx
                // vertices refer to it by name.
                mid = text;
                break;
            case PATH_AHP_AHPUID_CODEID:
                ad.icaoCode = text;
                Log.i(TAG, "Aerodrome ICAO: " + text);
                break;
            case PATH_AHP_TXTNAME:
                ad.name = text;
                break;
            case PATH_AHP_GEOLAT:
                ad.lat = parseLat(text);
                break;
            case PATH_AHP_GEOLONG:
                ad.lon = parseLong(text);
                break;
            case PATH_AHP_VALELEV:
                // Divides by the FEET multiplier and rounds to the nearest whole number. A
                // quotient of 411.7 plus 0.5 is 412.2, which the cast turns into 412; 411.2
                // becomes 411.
                ad.elev = (int) (Float.parseFloat(text) / AltitudeUnits.FEET.getMultiplier() + 0.5);
                break;
            case PATH_UNI_UNIUID_CODETYPE:
            case PATH_UNI_CODETYPE:
                // Only these six unit types contribute frequencies to aerodromes. When a Uni has
                // both a codeType inside UniUid and one directly under it, the one read last
                // decides.
                uniCodeOk = "INFO".equals(text) || "RDO".equals(text) || "TWR".equals(text)
                    || "ATIS".equals(text) || "COM".equals(text) || "AFIS".equals(text);
                break;
            case PATH_FQY_FQYUID_VALFREQTRANS:
            case PATH_FQY_VALFREQREC:
                // Whichever of the transmit or receive frequency is read last becomes the map key
                // when the Fqy closes.
                freq = text;
                break;
            case PATH_FQY_CDL_TXTCALLSIGN:
                callsign = text;
                break;
            case PATH_RDN_VALMAGBRG:
                try {
                    rdnDirMag = Integer.parseInt(text);
                } catch (NumberFormatException nfe) {
                    Log.w(TAG, "Wrong runway magnetic bearing");
                }
                // Bearing "000" is skipped. Any other text is appended with a degree sign to the
                // runway found by mid, even when it did not parse as an integer. Two Rdn elements
                // with 087 and 267 give "087°/267°". rwy is only used temporarily here.
                if (!"000".equals(text)) {
                    rwy = runways.get(mid);
                    if (rwy != null) {
                        if (rwy.magBearing == null) {
                            rwy.magBearing = text + "\u00b0";
                        } else {
                            rwy.magBearing = rwy.magBearing + "/" + text + "\u00b0";
                        }
                        rwy = null;
                    }
                }
                break;
            case PATH_RDN_VALTRUEBRG:
                try {
                    rdnDirTrue = Integer.parseInt(text);
                } catch (NumberFormatException nfe) {
                    Log.w(TAG, "Wrong runway true bearing");
                }
                // Same rule as for magnetic bearings, kept in a separate string.
                if (!"000".equals(text)) {
                    rwy = runways.get(mid);
                    if (rwy != null) {
                        if (rwy.trueBearing == null) {
                            rwy.trueBearing = text + "\u00b0";
                        } else {
                            rwy.trueBearing = rwy.trueBearing + "/" + text + "\u00b0";
                        }
                        rwy = null;
                    }
                }
                break;
            case PATH_RWY_RWYUID_TXTDESIG:
                // These cases write to the Runway created when the Rwy opened.
                rwy.designation = text;
                break;
            case PATH_RWY_CODESTS:
                // Only the exact code CLSD marks a runway closed, and closed runways are not
                // stored when the Rwy ends.
                rwy.closed = "CLSD".equals(text);
                break;
            case PATH_RWY_VALLEN:
                rwy.length = Double.parseDouble(text);
                break;
            case PATH_RWY_CODECOMPOSITION:
                // Surface codes other than CONC, ASPH and GRASS map to UNKNOWN.
                switch (text) {
                    case "CONC":
                        rwy.surface = Aerodrome.RunwaySurface.CONCRETE;
                        break;
                    case "ASPH":
                        rwy.surface = Aerodrome.RunwaySurface.ASPHALT;
                        break;
                    case "GRASS":
                        rwy.surface = Aerodrome.RunwaySurface.GRASS;
                        break;
                    default:
                        rwy.surface = Aerodrome.RunwaySurface.UNKNOWN;
                }
                break;
            case PATH_DPN_DPNUID_CODEID:
                poi.id = text;
                break;
            case PATH_DPN_TXTNAME:
                poi.name = text;
                break;
            case PATH_DPN_DPNUID_GEOLAT:
                poi.lat = parseLat(text);
                break;
            case PATH_DPN_DPNUID_GEOLONG:
                poi.lon = parseLong(text);
                break;
            case PATH_DPN_AHPUIDASSOC_CODEID:
                // The associated aerodrome code is kept as plain text and is not resolved against
                // the aerodrome map.
                poi.reference = text;
                break;
        }
    }

    /**
     * Steps current back to the parent path and commits an object when its element closes. End
     * tags inside skipped subtrees only lower otherDeep. An end tag in a state without a case
     * throws, which aborts the parse.
     */
    private void processEndTag() {
        if (otherDeep > 0) {
            otherDeep--;
        } else {
            switch (current) {
                case PATH_ASE:
                    current = PATH_TOP;
                    // Air spaces lacking an AseUid mid, or whose type did not parse, are
                    // discarded. A second Ase with the same mid replaces the first.
                    if (mid != null && as.type != null)
                        airSpaceMap.put(mid, as);
                    mid = null;
                    as = null;
                    break;
                case PATH_ASE_ASEUID:
                case PATH_ASE_TXTNAME:
                case PATH_ASE_CODEDISTVERLOWER:
                case PATH_ASE_VALDISTVERLOWER:
                case PATH_ASE_CODEDISTVERUPPER:
                case PATH_ASE_VALDISTVERUPPER:
                    current = PATH_ASE;
                    break;
                case PATH_ASE_ASEUID_CODETYPE:
                case PATH_ASE_ASEUID_CODEID:
                    current = PATH_ASE_ASEUID;
                    break;
                case PATH_UNI:
                    // An aerodrome may have several units; each accepted unit id is added to the
                    // set kept under the aerodrome's mid2.
                    if (uniCodeOk && mid != null && mid2 != null) {
                        Set<String> uniIds = ahp2uniMap.get(mid2);
                        if (uniIds == null) {
                            uniIds = new HashSet<String>();
                            ahp2uniMap.put(mid2, uniIds);
                        }
                        uniIds.add(mid);
                    }
                    uniCodeOk = false;
                    mid2 = null;
                    current = PATH_TOP;
                    break;
                case PATH_UNI_UNIUID:
                case PATH_UNI_AHPUID:
                case PATH_UNI_CODETYPE:
                    current = PATH_UNI;
                    break;
                case PATH_UNI_UNIUID_CODETYPE:
                    current = PATH_UNI_UNIUID;
                    break;
                case PATH_AHP:
                    // Stored under the AhpUid mid; a repeated mid replaces the earlier aerodrome.
                    aerodromes.put(mid, ad);
                    ad = null;
                    current = PATH_TOP;
                    break;
                case PATH_AHP_TXTNAME:
                case PATH_AHP_GEOLAT:
                case PATH_AHP_GEOLONG:
                case PATH_AHP_VALELEV:
                case PATH_AHP_AHPUID:
                    current = PATH_AHP;
                    break;
                case PATH_AHP_AHPUID_CODEID:
                    current = PATH_AHP_AHPUID;
                    break;
                case PATH_FQY:
                    current = PATH_TOP;
                    // Each unit keeps a map from frequency to call sign, so a repeated frequency
                    // keeps the last call sign. The call sign is null when the Fqy has no Cdl.
                    if (mid != null) {
                        Map<String, String> freqs = uniFreqsMap.get(mid);
                        if (freqs == null) {
                            freqs = new HashMap<String, String>();
                            uniFreqsMap.put(mid, freqs);
                        }
                        freqs.put(freq, callsign);
                        mid = freq = callsign = null;
                    }
                    break;
                case PATH_FQY_CDL_TXTCALLSIGN:
                    current = PATH_FQY_CDL;
                    break;
                case PATH_FQY_FQYUID_SERUID_UNIUID:
                    current = PATH_FQY_FQYUID_SERUID;
                    break;
                case PATH_FQY_FQYUID_SERUID:
                case PATH_FQY_FQYUID_VALFREQTRANS:
                    current = PATH_FQY_FQYUID;
                    break;
                case PATH_FQY_FQYUID:
                case PATH_FQY_VALFREQREC:
                case PATH_FQY_CDL:
                    current = PATH_FQY;
                    break;
                case PATH_RWY:
                    // Only runways that have a designation and are not closed are kept. The mid2
                    // lookup must find an Ahp read earlier. The runway is still stored for Rdn
                    // lookups when no aerodrome matches.
                    if (rwy != null && rwy.designation != null && !rwy.closed) {
                        Aerodrome ad = aerodromes.get(mid2);
                        if (ad != null)
                            ad.runways.add(rwy);
                        runways.put(mid, rwy);
                    }
                    rwy = null;
                    current = PATH_TOP;
                    break;
                case PATH_RWY_RWYUID:
                case PATH_RWY_CODESTS:
                case PATH_RWY_VALLEN:
                case PATH_RWY_CODECOMPOSITION:
                    current = PATH_RWY;
                    break;
                case PATH_RWY_RWYUID_AHPUID:
                case PATH_RWY_RWYUID_TXTDESIG:
                    current = PATH_RWY_RWYUID;
                    break;
                case PATH_ABD:
                    // Location.distanceTo returns metres. When the last vertex lies within 200 m
                    // of the first, it is dropped as a repeat of the start. For example, 48.000N
                    // 16.000E and 48.001N 16.000E are about 111 m apart, so the later vertex goes.
                    // The closing segment back to the first point is drawn later.
                    if (as != null && as.ref.size() > 1) {
                        Location a = new Location((String) null);
                        a.setLatitude(as.ref.get(0).lat);
                        a.setLongitude(as.ref.get(0).lon);
                        Location b = new Location((String) null);
                        b.setLatitude(as.ref.get(as.ref.size() - 1).lat);
                        b.setLongitude(as.ref.get(as.ref.size() - 1).lon);
                        if (a.distanceTo(b) < 200.0)
                            as.ref.remove(as.ref.size() - 1);
                    }
                    current = PATH_TOP;
                    mid = null;
                    as = null;
                    break;
                case PATH_ABD_ABDUID:
                    current = PATH_ABD;
                    break;
                case PATH_ABD_ABDUID_ASEUID:
                    current = PATH_ABD_ABDUID;
                    break;
                case PATH_ABD_AVX_CODETYPE:
                case PATH_ABD_AVX_GEOLAT:
                case PATH_ABD_AVX_GEOLONG:
                case PATH_ABD_AVX_GEOLATARC:
                case PATH_ABD_AVX_GEOLONGARC:
                    current = PATH_ABD_AVX;
                    break;
                case PATH_ABD_AVX_GBRUID:
                    current = PATH_ABD_AVX;
                    break;
                case PATH_ABD_AVX_GBRUID_TXTNAME:
                    current = PATH_ABD_AVX_GBRUID;
                    break;
                case PATH_ABD_AVX:
                    current = PATH_ABD;
                    // pr is non-null only when the Abd matched a stored air space, so as is
                    // non-null here as well.
                    if (pr != null) {
                        as.ref.add(pr);
                        pr = null;
                    }
                    break;
                case PATH_GBR:
                    current = PATH_TOP;
                    // A Gbr without a GbrUid txtName cannot be referenced, and it aborts the
                    // parse.
                    if (mid == null)
                        throw new RuntimeException("Null border MID/dbUid");
                    borders.put(mid, border);
                    mid = null;
                    border = null;
                    break;
                case PATH_GBR_GBV:
                    current = PATH_GBR;
                    // Every border vertex must be a GRC or END point with both coordinates set,
                    // otherwise the whole parse fails.
                    if (pr.type == null || (pr.type != AirSpace.ReferenceType.GRC
                        && pr.type != AirSpace.ReferenceType.END) ||
                        Double.isNaN(pr.lat) || Double.isNaN(pr.lon))
                        throw new RuntimeException("Invalid border point");
                    border.add(new LatLng(pr.lat, pr.lon));
                    pr = null;
                    break;
                case PATH_GBR_GBV_CODETYPE:
                case PATH_GBR_GBV_GEOLAT:
                case PATH_GBR_GBV_GEOLONG:
                    current = PATH_GBR_GBV;
                    break;
                case PATH_GBR_GBRUID:
                    current = PATH_GBR;
                    break;
                case PATH_GBR_GBRUID_TXTNAME:
                    current = PATH_GBR_GBRUID;
                    break;
                case PATH_DPN:
                    // Points go into a HashSet, so duplicates are decided by POI's own equals and
                    // hashCode.
                    points.add(poi);
                    poi = null;
                    current = PATH_TOP;
                    break;
                case PATH_DPN_DPNUID:
                case PATH_DPN_AHPUIDASSOC:
                case PATH_DPN_TXTNAME:
                    current = PATH_DPN;
                    break;
                case PATH_DPN_DPNUID_CODEID:
                case PATH_DPN_DPNUID_GEOLAT:
                case PATH_DPN_DPNUID_GEOLONG:
                    current = PATH_DPN_DPNUID;
                    break;
                case PATH_DPN_AHPUIDASSOC_CODEID:
                    current = PATH_DPN_AHPUIDASSOC;
                    break;
                case PATH_RDN:
                    // Only logs magnetic minus true bearing. Mag 87 and true 90 log -3, and a
                    // missing bearing contributes its -1.
                    rwy = runways.get(mid);
                    if (rwy != null)
                        Log.i(TAG, "Aerodrome RWY " + rwy.designation + " (Magnetic - true) diff: " +
                            (rdnDirMag - rdnDirTrue));
                    current = PATH_TOP;
                    break;
                case PATH_RDN_RDNUID:
                case PATH_RDN_VALMAGBRG:
                case PATH_RDN_VALTRUEBRG:
                    current = PATH_RDN;
                    break;
                case PATH_RDN_RDNUID_RWYUID:
                    current = PATH_RDN_RDNUID;
                    break;
                case PATH_TOP:
                    // Root end. Any later start tag falls to default and only raises otherDeep.
                    current = PATH_END;
                    break;
                default:
                    throw new RuntimeException("Invalid input file");
            }
        }
    }

    /**
     * Turns each stored air space's vertex list into polygon points and returns all air spaces.
     * Vertices are walked in order, and each vertex's type decides how the stretch to the next
     * vertex is filled: CWA draws an arc around that vertex's centre with the clockwise flag set,
     * CCA draws one with it cleared, FNT runs along its border, and any other type adds nothing
     * between the two points. After the last vertex, the same rule closes the ring back to the
     * first point.
     */
    @SuppressWarnings("checkstyle:cyclomaticcomplexity")
    private Set<AirSpace> processReferencesAndCheck() {
        Set<AirSpace> asp = new HashSet<AirSpace>(airSpaceMap.size());
        // center and currentBorder hold the data of the latest arc or FNT vertex. They are read
        // only while lastType holds that vertex type, so values left over from a previous air
        // space are not used.
        Location center = null;
        AirSpace.ReferenceType lastType = null;
        List<LatLng> currentBorder = null;

        for (AirSpace a : airSpaceMap.values()) {
            // Defaults fill the gaps, so later code need not deal with null names or altitude
            // types.
            if (a.name == null) a.name = "Unknown";
            if (a.lowType == null) a.lowType = AirSpace.AltitudeType.UNKNOWN;
            if (a.hiType == null) a.hiType = AirSpace.AltitudeType.UNKNOWN;
            if (a.type == null)
                throw new RuntimeException("Invalid air space " + a);

            Log.d(TAG, "Processing references of AS " + a.type + " " + a.name);
            AirSpace asUsed = a;
            // A CLASS air space borrows the geometry of the first non-CLASS air space whose name
            // equals its refName, while the points still go into the CLASS entry. With several
            // matches, the pick depends on HashMap iteration order. Without a match or a refName,
            // it uses its own references.
            if (AirSpace.Type.CLASS.equals(a.type)) {
                for (AirSpace b : airSpaceMap.values()) {
                    if (a.refName != null && a.refName.equals(b.name) && !AirSpace.Type.CLASS.equals(b.type)) {
                        asUsed = b;
                        break;
                    }
                }
            }
            // Example with vertices GRC P1, CWA P2 with centre C, and GRC P3. P1 is added. P2 is
            // added and C becomes the centre. At P3, lastType is CWA, so makeArc runs from P2 to
            // P3 around C before P3 is appended. The final GRC needs no closing segment. The
            // in-between points must be generated before the current vertex is appended, to keep
            // the list in path order.
            for (AirSpace.Reference r : asUsed.ref) {
                if (lastType != null) {
                    switch (lastType) {
                        case CWA:
                        case CCA:
                            Location aLoc = new Location((String) null);
                            // The segment starts at the last point in a.points, which is the
                            // previous vertex, because nothing is appended between adding it and
                            // this step.
                            LatLng previous = a.points.get(a.points.size() - 1);
                            aLoc.setLatitude(previous.latitude);
                            aLoc.setLongitude(previous.longitude);
                            Location bLoc = new Location((String) null);
                            bLoc.setLatitude(r.lat);
                            bLoc.setLongitude(r.lon);
                            makeArc(a.points, center, aLoc, bLoc, lastType == AirSpace.ReferenceType.CWA);
                            break;
                        case FNT:
                            aLoc = new Location((String) null);
                            previous = a.points.get(a.points.size() - 1);
                            aLoc.setLatitude(previous.latitude);
                            aLoc.setLongitude(previous.longitude);
                            bLoc = new Location((String) null);
                            bLoc.setLatitude(r.lat);
                            bLoc.setLongitude(r.lon);
                            makeBorder(a.points, currentBorder, aLoc, bLoc);
                    }
                }
                lastType = r.type;

                a.points.add(new LatLng(r.lat, r.lon));

                switch (r.type) {
                    case FNT:
                        // A border name with no matching Gbr gives null here, and that null is
                        // passed on to makeBorder.
                        currentBorder = borders.get(r.borderId);
                        break;
                    case CCA:
                    case CWA:
                        lastType = r.type;
                        center = new Location((String) null);
                        center.setLatitude(r.latArc);
                        center.setLongitude(r.lonArc);
                        break;
                    default:
                        break;
                }
            }

            // Closes the ring from the last vertex back to the first point using the last vertex's
            // type. Resetting lastType keeps the next air space from starting with it.
            if (lastType != null) {
                switch (lastType) {
                    case CWA:
                    case CCA:
                        Location aLoc = new Location((String) null);
                        LatLng previous = a.points.get(a.points.size() - 1);
                        aLoc.setLatitude(previous.latitude);
                        aLoc.setLongitude(previous.longitude);
                        Location bLoc = new Location((String) null);
                        LatLng first = a.points.get(0);
                        bLoc.setLatitude(first.latitude);
                        bLoc.setLongitude(first.longitude);
                        makeArc(a.points, center, aLoc, bLoc, lastType == AirSpace.ReferenceType.CWA);
                        break;
                    case FNT:
                        aLoc = new Location((String) null);
                        previous = a.points.get(a.points.size() - 1);
                        aLoc.setLatitude(previous.latitude);
                        aLoc.setLongitude(previous.longitude);
                        bLoc = new Location((String) null);
                        first = a.points.get(0);
                        bLoc.setLatitude(first.latitude);
                        bLoc.setLongitude(first.longitude);
                        makeBorder(a.points, currentBorder, aLoc, bLoc);
                }
                lastType = null;
            }
            asp.add(a);
        }

        // The ref lists are cleared only after every air space is done, because a CLASS air space
        // reads the list of another entry, which the iteration may reach before or after it.
        for (AirSpace as : airSpaceMap.values())
            as.ref = null;

        return asp;
    }

    /**
     * Attaches frequencies to aerodromes through two lookups: aerodrome mid to unit ids, then unit
     * id to frequency map. putAll merges the units, so when two units list the same frequency, the
     * call sign from the unit iterated last wins. Aerodromes without units are returned without
     * frequencies added.
     */
    private Set<Aerodrome> processAerodromes() {
        Set<Aerodrome> aerodromeSet = new HashSet<Aerodrome>();

        for (Map.Entry<String, Aerodrome> e : aerodromes.entrySet()) {
            Set<String> uniIds = ahp2uniMap.get(e.getKey());
            if (uniIds != null) {
                for (String uniId : uniIds) {
                    Map<String, String> freqs = uniFreqsMap.get(uniId);
                    if (freqs != null)
                        e.getValue().freqs.putAll(freqs);
                }
            }
            aerodromeSet.add(e.getValue());
        }

        return aerodromeSet;
    }

    /**
     * Reads a number followed by a hemisphere letter, and only S negates. "12.5S" gives -12.5 and
     * "12.5N" gives 12.5. An empty string makes substring throw, which fails the parse.
     */
    private double parseLat(String str) {
        double val = Double.parseDouble(str.substring(0, str.length() - 1));
        return str.charAt(str.length() - 1) == 'S' ? -val : val;
    }

    /**
     * Works like parseLat with W as the negative suffix, so "8.25W" gives -8.25.
     */
    private double parseLong(String str) {
        double val = Double.parseDouble(str.substring(0, str.length() - 1));
        return str.charAt(str.length() - 1) == 'W' ? -val : val;
    }

    /**
     * Maps the vertical reference codes ALT, HEI and STD to AMSL, AGL and FL. Any other code
     * throws, and doInBackground turns that into a failed load.
     */
    private AirSpace.AltitudeType parseAltType(String str) {
        switch (str) {
            case "ALT":
                return AirSpace.AltitudeType.AMSL;
            case "HEI":
                return AirSpace.AltitudeType.AGL;
            case "STD":
                return AirSpace.AltitudeType.FL;
        }
        throw new RuntimeException("Invalid altitude / FL type " + str);
    }

}
