/*
 * Holds a user id with an optional position and duration; the shorter constructors fill a missing
 * position with null and a missing duration with -1.
 */
package com.prisaro.api.peoplecounter;

import com.prisaro.api.math.Vector3D;

public class UserEventParams {
    final int id;
    final Vector3D pos;
    final long duration;
    
    public UserEventParams(int id, Vector3D pos,long duration){
        this.id=id;
        this.pos=pos;
        this.duration=duration;
    }
    public UserEventParams(int id){
        this(id,null,-1);
        
    }
    public UserEventParams(int id,Vector3D pos){
        this(id,pos,-1);
    }
    public UserEventParams(int id,long duration){
        this(id,null,duration);
    }
}
