/*
 * Mutable record for one map checkpoint, with defaults for its display, alert, gate and tracking
 * settings.
 */
package com.tortavan;

import java.util.UUID;

class CheckpointData {
    double lat, lon; String title; int color, radiusMeters; boolean taken; String id;
    boolean radiusEnabled=true, hidden=false; int iconStyle=-1; float pointScale=-1f;
    boolean alertEntry=true, alertDeep=true, alertExit=false; boolean takenColorEnabled=false; int takenColor=0;
    long gateMateCreatedAt=0; boolean gateDirectional=false; int gateSide=0;
    boolean tracked=false;
    long createdAt=System.currentTimeMillis();
    float minDistanceM=-1f;
    int proximityZone=0;
    String collectionId=null, description=null;
    /**
     * The fourth argument is stored in radiusMeters, color stays 0, and every instance gets a new
     * random UUID as its id.
     */
    CheckpointData(double la,double lo,String t,int c){lat=la;lon=lo;title=t;radiusMeters=c;id=UUID.randomUUID().toString();}
}
