/*
 * Holds one decoded client command. The private constructor forces use of the three factories,
 * each of which sets the type and only the fields that command carries. Other fields keep their
 * defaults: 0 hands, user off, SkeletonProfile.NONE and -1 for the requested id.
 */
package com.prisaro.api.network;

import com.prisaro.api.skeleton.SkeletonProfile;

public class ReceivedMsg {

    public static enum MsgType{
        INIT, RQ_SKELET, RQ_OFF;
    }
    
    private final MsgType type;
    private int hands=0;
    private boolean user = false;
    private SkeletonProfile sp=SkeletonProfile.NONE;
    /**
     * -1 marks that no skeleton id was requested; only createRqSkeletonMsg replaces it.
     */
    private int rq_id=-1;
    
    private ReceivedMsg(MsgType type) {
        this.type = type;
    }   
    
    /**
     * Only INIT commands carry the hand count, user flag and profile.
     */
    public static ReceivedMsg createInitMsg(int hands, boolean user, SkeletonProfile sp){
        ReceivedMsg msg = new ReceivedMsg(MsgType.INIT);
        msg.hands = hands;
        msg.user = user;
        msg.sp = sp;                
        return msg;
    }
    public static ReceivedMsg createRqSkeletonMsg( int id){
        ReceivedMsg msg = new ReceivedMsg(MsgType.RQ_SKELET);
        msg.rq_id = id;
        return msg;
    }
    public static ReceivedMsg createRqOffMsg(){ 
       return new ReceivedMsg(MsgType.RQ_OFF);
    }

    public int getHands() {
        return hands;
    }

    public SkeletonProfile getSkeletonProfile() {
        return sp;
    }

    public boolean isUserEnabled() {
        return user;
    }   

    public MsgType getMsgType() {
        return type;
    }       

    
    public int getRqSkeletonId() {
        return rq_id;
    }       
}
