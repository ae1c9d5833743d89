/*
 * Gives the internal-ads future code direct field access through sun.misc.Unsafe. The static block
 * gets the Unsafe instance, falling back to a privileged action if the direct call is refused,
 * then resolves the offsets of fields m, l and k on qo0 and fields a and b on po0. P and V write
 * the two po0 fields directly. a0, c0 and f0 pass the matching offset to so0.a. g and y use a0 and
 * f0 in a retry loop to replace a qo0 field with a shared sentinel and return the value it held
 * before.
 */
package com.google.android.gms.internal.ads;

import java.security.AccessController;
import java.security.PrivilegedActionException;

import sun.misc.Unsafe;

public final class oo0 extends fl0 {
    public static final long n;
    public static final long m;
    public static final long o;
    public static final long p;
    public static final long q;
    public static final Unsafe l;

    static {
        Unsafe unsafe;
        try {
            unsafe = Unsafe.getUnsafe();
        } catch (SecurityException e) {
            // Fall back to a privileged lookup of the Unsafe instance.
            try {
                unsafe = (Unsafe) AccessController.doPrivileged(new no0());
            } catch (PrivilegedActionException e1) {
                // A failed privileged lookup ends class initialization, so the class can't be used
                // at all.
                throw new RuntimeException("Could not initialize intrinsics", e1.getCause());
            }
        }
        // Field offsets used for the compare-and-swap updates below.
        try {
            // The offset names don't match the field names: n is qo0.m, m is qo0.l, o is qo0.k, p
            // is po0.a and q is po0.b.
            n = unsafe.objectFieldOffset(qo0.class.getDeclaredField("m"));
            m = unsafe.objectFieldOffset(qo0.class.getDeclaredField("l"));
            o = unsafe.objectFieldOffset(qo0.class.getDeclaredField("k"));
            p = unsafe.objectFieldOffset(po0.class.getDeclaredField("a"));
            q = unsafe.objectFieldOffset(po0.class.getDeclaredField("b"));
            // l is assigned only after all five offsets resolve, so it is never set with partial
            // offsets.
            l = unsafe;
        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        } catch (RuntimeException e) {
            throw e;
        }
    }

    @Override
    public final void P(po0 waiter, po0 next) {
        // Plain write of po0.b through offset q, with no compare step.
        l.putObject(waiter, q, next);
    }

    @Override
    public final void V(po0 waiter, Thread thread) {
        // Plain write of po0.a through offset p.
        l.putObject(waiter, p, thread);
    }

    @Override
    public final boolean a0(qo0 future, ho0 expect, ho0 update) {
        return so0.a(l, future, m, expect, update);
    }

    @Override
    public final boolean c0(qo0 future, Object expect, Object update) {
        return so0.a(l, future, o, expect, update);
    }

    @Override
    public final boolean f0(qo0 future, po0 expect, po0 update) {
        return so0.a(l, future, n, expect, update);
    }

    @Override
    public final ho0 g(qo0 future) {
        ho0 tombstone = ho0.d;
        ho0 current;
        // Swap in the tombstone and return the previous value.
        do {
            current = future.l;
        } while (tombstone != current && !a0(future, current, tombstone));
        return current;
    }

    @Override
    public final po0 y(qo0 future) {
        po0 tombstone = po0.c;
        po0 current;
        // Swap in the tombstone and return the previous value.
        do {
            current = future.m;
        } while (tombstone != current && !f0(future, current, tombstone));
        return current;
    }

    public oo0(int i) {
        super(i);
    }
}
