package com.prisaro.api.hands;

import com.prisaro.api.math.Vector3D;
import com.prisaro.api.sensor.SensorException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Logger;

import org.OpenNI.ActiveHandEventArgs;
import org.OpenNI.Context;
import org.OpenNI.GestureGenerator;
import org.OpenNI.GestureRecognizedEventArgs;
import org.OpenNI.HandsGenerator;
import org.OpenNI.IObservable;
import org.OpenNI.IObserver;
import org.OpenNI.InactiveHandEventArgs;
import org.OpenNI.StatusException;

/**
 * This class offers hand tracking. A recognized gesture starts tracking of a hand at the gesture's position
 * while fewer than the maximal count of hands are tracked; the hands generator then creates, moves and
 * destroys the Hand objects. Listeners are told of the changes in update(), after the sensor's update.
 */
public final class HandTracking {

    private final Context context;
    private final GestureGenerator gestures;
    private final HandsGenerator handGen;
    private final int maxHands;
    private final Gesture gesture;
    private final static Logger log = Logger.getLogger(HandTracking.class.getName());
    private final Map<Integer, Hand> hands = new LinkedHashMap<>();
    private final List<Runnable> events = new ArrayList<>();
    private final List<HandsListener> handsListen = new CopyOnWriteArrayList<>();

    /**
     *
     * @param context Context shared by the generators of one sensor.
     * @param gestures GestureGenerator recognizing the gesture that starts tracking of a hand.
     * @param handGen HandsGenerator tracking the hands.
     * @param maxHands Maximal count of hands tracked at once.
     * @param gesture Gesture that starts tracking of a hand.
     * @throws SensorException If the generators' events cannot be observed.
     */
    public HandTracking(Context context, GestureGenerator gestures, HandsGenerator handGen, int maxHands, Gesture gesture) throws SensorException {
        this.context = context;
        this.gestures = gestures;
        this.handGen = handGen;
        this.maxHands = maxHands;
        this.gesture = gesture;
        try {
            synchronized (context) {
                bindListeners();
            }
        } catch (StatusException ex) {
            throw new SensorException(ex);
        }
    }

    /**
     * Starts looking for the gesture.
     *
     * @throws SensorException
     */
    public void startTracking() throws SensorException {
        try {
            synchronized (context) {
                gestures.addGesture(gesture.getName());
            }
            log.info("Started looking for gesture " + gesture.getName());
        } catch (StatusException ex) {
            throw new SensorException(ex);
        }
    }

    /**
     * Stops looking for the gesture and stops tracking all hands.
     *
     * @throws SensorException
     */
    public void stopTracking() throws SensorException {
        try {
            synchronized (context) {
                gestures.removeGesture(gesture.getName());
                handGen.StopTrackingAll();
            }
            log.info("Stopped tracking hands");
        } catch (StatusException ex) {
            throw new SensorException(ex);
        }
    }

    /**
     * Tells the listeners of the hands created, moved and destroyed since the last update.
     */
    public void update() {
        List<Runnable> happened;
        synchronized (events) {
            happened = new ArrayList<>(events);
            events.clear();
        }
        for (Runnable r : happened) {
            r.run();
        }
    }

    /**
     * 
     * @return All currently tracked hands.
     */
    public Hand[] getActiveHands() {
        synchronized (hands) {
            return hands.values().toArray(new Hand[hands.size()]);
        }
    }

    public void addHandsListener(HandsListener l) {
        handsListen.add(l);
    }

    /**
     * Disposes the generators.
     */
    public void dispose() {
        gestures.dispose();
        handGen.dispose();
    }

    private void addEvent(Runnable r) {
        synchronized (events) {
            events.add(r);
        }
    }

    private void bindListeners() throws StatusException {
        gestures.getGestureRecognizedEvent().addObserver(new IObserver<GestureRecognizedEventArgs>() {
            @Override
            public void update(IObservable<GestureRecognizedEventArgs> io, GestureRecognizedEventArgs args) {
                log.fine("Gesture " + args.getGesture() + " recognized at " + new Vector3D(args.getEndPosition()));
                synchronized (hands) {
                    if (hands.size() >= maxHands) {
                        return;
                    }
                }
                try {
                    handGen.StartTracking(args.getEndPosition());
                } catch (StatusException ex) {
                    log.warning("Hand tracking was not started: " + ex.getMessage());
                }
            }
        });

        handGen.getHandCreateEvent().addObserver(new IObserver<ActiveHandEventArgs>() {
            @Override
            public void update(IObservable<ActiveHandEventArgs> io, ActiveHandEventArgs args) {
                log.fine("New hand : " + args.getId());
                final Hand h = new Hand(args.getId(), new Vector3D(args.getPosition()), System.currentTimeMillis());
                synchronized (hands) {
                    hands.put(h.getId(), h);
                }
                addEvent(new Runnable() {
                    @Override
                    public void run() {
                        for (HandsListener l : handsListen) {
                            l.onCreateHands(h);
                        }
                    }
                });
            }
        });

        handGen.getHandUpdateEvent().addObserver(new IObserver<ActiveHandEventArgs>() {
            @Override
            public void update(IObservable<ActiveHandEventArgs> io, ActiveHandEventArgs args) {
                final Hand h;
                synchronized (hands) {
                    h = hands.get(args.getId());
                }
                if (h == null) {
                    return;
                }
                h.update(args.getPosition().getX(), args.getPosition().getY(), args.getPosition().getZ(), System.currentTimeMillis());
                addEvent(new Runnable() {
                    @Override
                    public void run() {
                        for (HandsListener l : handsListen) {
                            l.onUpdateHands(h);
                        }
                    }
                });
            }
        });

        handGen.getHandDestroyEvent().addObserver(new IObserver<InactiveHandEventArgs>() {
            @Override
            public void update(IObservable<InactiveHandEventArgs> io, InactiveHandEventArgs args) {
                log.fine("Lost hand : " + args.getId());
                final Hand h;
                synchronized (hands) {
                    h = hands.remove(args.getId());
                }
                if (h == null) {
                    return;
                }
                addEvent(new Runnable() {
                    @Override
                    public void run() {
                        for (HandsListener l : handsListen) {
                            l.onDestroyHands(h);
                        }
                    }
                });
            }
        });
    }
}
