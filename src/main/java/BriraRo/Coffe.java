/*
 * Transforms a string one character at a time in sh, shifting each character that a resolved
 * predicate accepts within a range whose start is chosen by a second predicate, and copying the
 * rest unchanged. The helpers sh calls do not run their work directly: on first use each one
 * resolves a CallSite through the bootstrap method, which reads an owner, member name, kind and
 * descriptor from the links table and looks up the matching method or field handle. The static
 * initializer must fill ints, then texts, then links, because each table is built from the one
 * before it. Each helper's resolved site, or the error from resolving it, is cached in
 * Linkage.cells.
 */
package BriraRo;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class Coffe {
    /**
     * Entries joined by the separator in texts[ints[0]], each holding owner, member name, kind and
     * descriptor; bootstrap picks an entry by parsing its name argument as an integer index.
     */
    private static String[] links;
    private static String[] texts;
    /**
     * Small constants that every table size, index, range start and shift amount is read from, so
     * this array must be filled before anything else.
     */
    private static int[] ints;
    /**
     * Field types for getter and setter links, indexed by the number stored in the descriptor slot
     * of a field entry.
     */
    private static Class[] classes;
    static {
        // Order matters: initTexts sizes and indexes its array from ints, and initLinks copies
        // strings out of texts.
        initInts();
        initTexts();
        initLinks();
    }

    public static String sh(String input) {
        StringBuilder result = new StringBuilder();
        // splitChars, isMarked, isSpecial, appendChar and buildString each go through a cached
        // call site, so the first call of each resolves it and later calls reuse it.
        char[] cs = splitChars(input);
        int length = cs.length;
        // The loop starts at ints[0] and visits each char once; an empty input skips the loop
        // entirely.
        int i = ints[0];
        while (isBelow(i, length)) {
            char c = cs[i];
            // Chars that isMarked rejects are appended unchanged.
            if (isTrue(isMarked(c) ? 1 : 0)) {
                int offset;
                // isSpecial picks which range start, ints[1] or ints[2], the shift is measured
                // from.
                if (isTrue(isSpecial(c) ? 1 : 0)) {
                    offset = ints[1];
                } else {
                    offset = ints[2];
                }
                int base = offset;
                // shift the character within a 26-character range starting at base
                c = (char) ((c - base - ints[3]) % ints[4] + base);
            }
            appendChar(result, c);
            i++;
        }
        return buildString(result);
    }

    private static void initTexts() {
        texts = new String[ints[9]];
        // Slot ints[0] holds the separator that bootstrap splits link entries on; the other slots
        // are copied into links by initLinks.
        texts[ints[0]] = decodeXor("", "");
        texts[ints[3]] = decryptAes("", "");
        texts[ints[6]] = decodeXor("", "");
        texts[ints[5]] = decryptAes("", "");
        texts[ints[7]] = decodeXor("", "");
        texts[ints[8]] = decryptAes("", "");
    }

    private static boolean isEqual(int a, int b) {
        return a == b;
    }

    private static String decodeXor(String encoded, String key) {
        // The Base64 text is decoded to UTF-8 first, then each char is XORed with the key char at
        // position k modulo the key length, so the key repeats over longer input.
        encoded = new String(Base64.getDecoder().decode(encoded.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
        StringBuilder out = new StringBuilder();
        char[] keyChars = key.toCharArray();
        int k = ints[0];
        for (char ch : encoded.toCharArray()) {
            out.append((char) (ch ^ keyChars[k % keyChars.length]));
            k++;
        }
        return out.toString();
    }

    // resolves a call site from an encoded owner/name/kind/descriptor entry
    private static CallSite bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) throws IllegalAccessException, NoSuchMethodException {
        try {
            String[] parts = links[Integer.parseInt(name)].split(texts[ints[0]]);
            Class<?> owner = Class.forName(parts[ints[0]]);
            String method = parts[ints[3]];
            MethodHandle mh = null;
            // The length of the kind slot, not its content, selects the lookup: up to ints[6]
            // means a method whose descriptor is parts[ints[6]], with exactly ints[6] virtual and
            // shorter static; anything longer means a field typed classes[parts[ints[6]]], where
            // ints[5], ints[7] and ints[8] select getter, static getter and setter, and any other
            // length a static setter.
            int memberLen = parts[ints[5]].length();
            if (isAtMost(memberLen, ints[6])) {
                MethodType methodType = MethodType.fromMethodDescriptorString(parts[ints[6]], Coffe.class.getClassLoader());
                if (isEqual(memberLen, ints[6])) {
                    mh = lookup.findVirtual(owner, method, methodType);
                } else {
                    mh = lookup.findStatic(owner, method, methodType);
                }
            } else {
                Class fieldType = classes[Integer.parseInt(parts[ints[6]])];
                if (isEqual(memberLen, ints[5])) {
                    mh = lookup.findGetter(owner, method, fieldType);
                } else if (isEqual(memberLen, ints[7])) {
                    mh = lookup.findStaticGetter(owner, method, fieldType);
                } else if (isEqual(memberLen, ints[8])) {
                    mh = lookup.findSetter(owner, method, fieldType);
                } else {
                    mh = lookup.findStaticSetter(owner, method, fieldType);
                }
            }
            // A ConstantCallSite fixes the target, so the handle resolved here is the one every
            // later call through that cell uses.
            return new ConstantCallSite(mh);
        } catch (Exception e) {
            // On any failure this prints the trace and returns null; Linkage.site then rejects the
            // null as not a CallSite and wraps that in a BootstrapMethodError.
            e.printStackTrace();
            return null;
        }
    }

    private static boolean isAtMost(int a, int b) {
        return a <= b;
    }

    private static void initLinks() {
        // Link slots are filled from texts in a fixed permutation, and the slot number is what
        // bootstrap receives as its name.
        links = new String[ints[8]];
        links[ints[6]] = texts[ints[3]];
        links[ints[0]] = texts[ints[6]];
        links[ints[7]] = texts[ints[5]];
        links[ints[3]] = texts[ints[7]];
        links[ints[5]] = texts[ints[8]];
        classes = new Class[ints[0]];
    }

    private static boolean isBelow(int a, int b) {
        return a < b;
    }

    private static void initInts() {
        ints = new int[10];
        ints[0] = (0x73 ^ 0x11) & ~(3 ^ 0x61);
        ints[1] = 0x40 ^ 0x4E ^ (0x5A ^ 0x15);
        ints[2] = 0x2B ^ 0x4A;
        ints[3] = " ".length();
        ints[4] = 0x8E ^ 0xA7 ^ (0x89 ^ 0xBA);
        ints[5] = "   ".length();
        ints[6] = "  ".length();
        ints[7] = 5 ^ 1;
        ints[8] = 90 + 52 - 37 + 23 ^ 83 + 19 - 8 + 39;
        ints[9] = 0xCE ^ 0x82 ^ (0xDB ^ 0x91);
    }

    private static String decryptAes(String data, String keyText) {
        try {
            // The key bytes are the message digest of keyText, so a key text of any length yields
            // a fixed-size key.
            SecretKeySpec keySpec = new SecretKeySpec(MessageDigest.getInstance("").digest(keyText.getBytes(StandardCharsets.UTF_8)), "");
            Cipher cipher = Cipher.getInstance("");
            // The cipher mode constant is taken from ints[6].
            cipher.init(ints[6], keySpec);
            return new String(cipher.doFinal(Base64.getDecoder().decode(data.getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
            // A failure prints the trace and leaves null in the texts slot instead of throwing, so
            // static initialization carries on.
            return null;
        }
    }

    private static boolean isTrue(int v) {
        return v != 0;
    }

    private static char[] splitChars(String p0) {
        // Cell 0 caches this helper's call site; if linking fails, the LinkageError is cached
        // instead and rethrown by get() on every call.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // keep may lose a race to another thread; it returns whichever Linkage was stored
                // first, so all callers use one site.
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", charsType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the target type to match exactly, and Linkage.site has already
            // checked that it equals charsType().
            return (char[]) ((CallSite) linked.get()).getTarget().invokeExact(p0);
        } catch (Throwable thrown) {
            // pass rethrows the target's exception unchanged, including checked ones, instead of
            // wrapping it.
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 caches the handle to the bootstrap method itself, which every helper's first
        // resolution shares.
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(Coffe.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // Reflective exceptions are converted to the matching LinkageError so they can be
                // cached like any other linkage failure.
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        // Matches bootstrap's signature: Lookup, name and MethodType in, CallSite out.
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType charsType() {
        Class<?>[] parameters = {String.class};
        return MethodType.methodType(char[].class, parameters);
    }

    private static boolean isMarked(char p0) {
        // Same pattern as splitChars, using cell 2 and a site typed (char)boolean.
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", charPredicateType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(p0);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType charPredicateType() {
        Class<?>[] parameters = {char.class};
        return MethodType.methodType(boolean.class, parameters);
    }

    private static boolean isSpecial(char p0) {
        // Same pattern again, using cell 3 with the same (char)boolean type as isMarked.
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", charPredicateType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(p0);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static StringBuilder appendChar(StringBuilder p0, char p1) {
        // Cell 4; the site takes the builder and a char and returns a builder.
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", appendType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        try {
            return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType appendType() {
        Class<?>[] parameters = {StringBuilder.class, char.class};
        return MethodType.methodType(StringBuilder.class, parameters);
    }

    private static String buildString(StringBuilder p0) {
        // Cell 5; the site turns the builder into the final String.
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", buildType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType buildType() {
        Class<?>[] parameters = {StringBuilder.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Holds either a resolved value or the LinkageError from resolving it; every keep call in this
     * class passes one of the two and null for the other.
     */
    private static final class Linkage {
        /**
         * One slot per cached helper, indexed 0 to 5; the atomic array lets the first store win
         * when threads resolve concurrently.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(6);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet succeeds only while the slot is null, so a later result, success or
            // failure, never replaces an earlier one.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            // A cached failure is rethrown as the same error object each time.
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                // The arguments are lookup, name and requested MethodType, in that order, matching
                // bootstrapType.
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // The target type must equal the requested type at arguments[2]; otherwise the
                // callers' invokeExact would fail later, so the mismatch is reported here.
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                // Requires a bootstrap that takes a Lookup first and at least one more argument.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // Passing the bootstrap's result through identity for the class in arguments[2]
                // converts it to that type via invoke, failing if it cannot be converted.
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            // A LinkageError cause is returned as it is; otherwise the most specific error for the
            // exception type is chosen, with IncompatibleClassChangeError as the fallback, and the
            // original cause (or the exception itself) is attached.
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) {
                error = new IllegalAccessError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(thrown.getMessage());
            }
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * The unchecked cast to T lets a checked Throwable escape without being declared; the
         * RuntimeException return type only lets callers write throw pass(...) so the compiler
         * sees that branch end.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
