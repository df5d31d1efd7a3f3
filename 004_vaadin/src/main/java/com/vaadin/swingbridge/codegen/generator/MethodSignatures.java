package com.vaadin.swingbridge.codegen.generator;

import java.util.ArrayList;
import java.util.List;

/**
 * Walks JVMS §4.7.9 (Field/Method Signature) and §4.7.9.1
 * (ClassSignature) strings into structured pieces a code generator
 * can emit:
 *
 * <ul>
 *   <li>{@link #parseReturnSignature(String)} — slice out the return
 *       type after {@code ')'}.</li>
 *   <li>{@link #parseParameterSignatures(String)} — split the
 *       parameter list into one signature fragment per param, in
 *       declaration order.</li>
 *   <li>{@link #parseClassSignature(String)} — split a class-level
 *       signature into the type-parameter declarations
 *       {@code <R:Object, O:Exception>}, returning each type
 *       variable's name and bounds.</li>
 * </ul>
 *
 * <p>Parsing is done with the positional {@link TokenWalker}.
 */
public final class MethodSignatures {

    private MethodSignatures() {}

    /** Returns the return-type sub-signature of a method signature
     *  of the form {@code (params)ReturnType}; or {@code null} when
     *  the input is {@code null} or has no closing parenthesis. */
    public static String parseReturnSignature(String methodSignature) {
        // A null signature gives null, the same as a signature without ')'.
        if (methodSignature == null) {
            return null;
        }
        // Counts parentheses, so the first ')' that returns to depth 0 closes the parameter list.
        // For "(ILjava/lang/String;)Ljava/util/List<TT;>;" the result is "Ljava/util/List<TT;>;".
        int depth = 0;
        for (int i = 0; i < methodSignature.length(); i++) {
            char c = methodSignature.charAt(i);
            if (c == '(') {
                depth++;
            } else if (c == ')') {
                depth--;
                if (depth == 0) {
                    int caret = methodSignature.indexOf('^', i + 1);
                    return methodSignature.substring(i + 1,
                            caret < 0 ? methodSignature.length() : caret);
                }
            }
        }
        return null;
    }

    /** Splits the parameter list of a method signature into one
     *  signature fragment per parameter in declaration order; or
     *  {@code null} when the input is {@code null} or its parentheses
     *  are missing or out of order. */
    public static List<String> parseParameterSignatures(
            String methodSignature) {
        if (methodSignature == null) {
            return null;
        }
        // A leading type-parameter block such as "<T:Ljava/lang/Object;>" contains no parentheses,
        // so the first '(' and ')' bound the parameter list.
        int paramsStart = methodSignature.indexOf('(');
        int paramsEnd = methodSignature.indexOf(')');
        if (paramsStart < 0 || paramsEnd < 0 || paramsEnd <= paramsStart) {
            return null;
        }
        String params = methodSignature.substring(paramsStart + 1, paramsEnd);
        List<String> result = new ArrayList<>();
        TokenWalker walker = new TokenWalker(params);
        // "(I[Ljava/lang/String;TT;)V" gives ["I", "[Ljava/lang/String;", "TT;"], and "()V" gives
        // an empty list, not null. Malformed fragments throw IllegalStateException instead of
        // returning null.
        while (walker.hasMore()) {
            result.add(walker.consumeType());
        }
        return result;
    }

    /**
     * Parses a class-level generic signature per JVMS §4.7.9.1 and
     * returns its type-parameter declarations in declaration order.
     * For {@code "<R:Ljava/lang/Object;O:Ljava/lang/Exception;>Ljava/lang/..."}
     * this returns
     * {@code [TypeParameterInfo("R", ["Ljava/lang/Object;"]),
     *  TypeParameterInfo("O", ["Ljava/lang/Exception;"])]}.
     *
     * <p>For a non-generic class signature (one that does not
     * begin with {@code <}), returns {@code null}.
     */
    public static List<TypeParameterInfo> parseClassSignature(
            String classSignature) {
        // A null result means "no type parameters". Callers must handle it separately from an
        // empty list, which this method never returns.
        if (classSignature == null || classSignature.isEmpty()
                || classSignature.charAt(0) != '<') {
            return null;
        }
        // Locate the matching close-angle for the type-parameter
        // declaration block, respecting nested generic brackets in
        // bounds (e.g. <X:Ljava/util/Map<Ljava/lang/String;TY;>;>).
        int depth = 0;
        // end stays -1 when the brackets never balance, and the method then returns null. It can
        // never be 0, because index 0 is the opening '<'.
        int end = -1;
        for (int i = 0; i < classSignature.length(); i++) {
            char c = classSignature.charAt(i);
            if (c == '<') {
                depth++;
            } else if (c == '>') {
                depth--;
                if (depth == 0) {
                    end = i;
                    break;
                }
            }
        }
        if (end <= 0) {
            return null;
        }
        // The outer brackets are excluded. The example above yields
        // "R:Ljava/lang/Object;O:Ljava/lang/Exception;".
        String body = classSignature.substring(1, end);
        List<TypeParameterInfo> result = new ArrayList<>();
        TokenWalker walker = new TokenWalker(body);
        while (walker.hasMore()) {
            // Read the type-variable identifier (everything up to ':').
            int colon = walker.indexOf(':');
            if (colon < 0) {
                throw new IllegalStateException(
                        "Malformed class signature — expected ':' "
                                + "separating type-parameter name from bound: "
                                + body);
            }
            String name = walker.consumeUntil(colon);
            walker.advance(1); // past ':'
            // The class bound may be omitted ("X::Lfoo/Bar;"); in that
            // case the next char is ':' and no entry is added for it.
            List<String> bounds = new ArrayList<>();
            // The '\0' check stops a trailing "X:" with nothing after it from reaching
            // consumeType. "X::Lfoo/Bar;" yields bounds ["Lfoo/Bar;"].
            if (walker.peek() != ':' && walker.peek() != '\0') {
                bounds.add(walker.consumeType());
            }
            while (walker.peek() == ':') {
                walker.advance(1); // past ':'
                bounds.add(walker.consumeType());
            }
            // List.copyOf makes the record's bounds list unmodifiable.
            result.add(new TypeParameterInfo(name, List.copyOf(bounds)));
        }
        return result;
    }

    /**
     * One declared type parameter on a generic class.
     *
     * @param name   the type-variable identifier ("R", "T", etc.).
     * @param bounds the declared bounds in declaration order, each in
     *               its raw per-JVMS form
     *               ({@code "Ljava/lang/Object;"} or
     *               {@code "Ljava/lang/Number;"}). An omitted class
     *               bound contributes no entry.
     */
    public record TypeParameterInfo(String name, List<String> bounds) {}

    /**
     * Walks a signature fragment, where each type signature can be a
     * primitive letter, a class type (an {@code L...;} block possibly
     * containing nested generic type arguments in {@code <…>}), a
     * type variable ({@code T...;}), or an array prefix {@code [}.
     */
    private static final class TokenWalker {
        private final String input;
        private int pos;

        TokenWalker(String input) {
            this.input = input;
            this.pos = 0;
        }

        boolean hasMore() {
            return pos < input.length();
        }

        /** Look at the next char without consuming. Returns {@code '\0'}
         *  if past the end. */
        char peek() {
            // '\0' never occurs in a valid signature, so it serves as the end sentinel.
            return pos < input.length() ? input.charAt(pos) : '\0';
        }

        /** Advance {@code n} characters. */
        void advance(int n) {
            // There is no bounds check. Overshooting the end only makes hasMore() false and peek()
            // return '\0'.
            pos += n;
        }

        /** Position of the next occurrence of {@code c} from the
         *  current position, or {@code -1} when absent. */
        int indexOf(char c) {
            int i = input.indexOf(c, pos);
            // Returns an absolute index into the whole input, which is the form consumeUntil
            // expects.
            return i < 0 ? -1 : i;
        }

        /** Returns the substring from the current position up to but
         *  excluding {@code absoluteIndex}, and advances there. */
        String consumeUntil(int absoluteIndex) {
            String s = input.substring(pos, absoluteIndex);
            pos = absoluteIndex;
            return s;
        }

        /**
         * Consume one type signature starting at the current
         * position, returning the consumed substring. Handles:
         *
         * <ul>
         *   <li>Primitive letter — 1 char
         *       ({@code Z, B, C, S, I, J, F, D, V}).</li>
         *   <li>Class type {@code L...;} block, with angle
         *       brackets in trailing generic args treated as
         *       nestable depth counters.</li>
         *   <li>Type-variable form {@code T...;} block.</li>
         *   <li>Array prefix {@code [}, applied to the
         *       element type signature that follows.</li>
         * </ul>
         */
        String consumeType() {
            int start = pos;
            // Called at the end of input, for example after a trailing '[', charAt throws
            // StringIndexOutOfBoundsException rather than IllegalStateException.
            char c = input.charAt(pos);
            switch (c) {
                // 'V' is accepted so that return signatures such as "V" parse as well.
                case 'Z', 'B', 'C', 'S', 'I', 'J', 'F', 'D', 'V' -> pos++;
                case 'L' -> consumeReferenceType();
                case 'T' -> {
                    // Type variable: 'T' Identifier ';'
                    pos++;
                    // The identifier cannot contain ';', so the first ';' ends it. "TT;" is
                    // consumed whole.
                    int semi = input.indexOf(';', pos);
                    if (semi < 0) {
                        throw new IllegalStateException(
                                "Unterminated type variable in signature: "
                                        + input);
                    }
                    pos = semi + 1;
                }
                case '[' -> {
                    pos++;
                    // Recursion handles any depth, so "[[I" consumes "[", "[" and "I" as one type.
                    consumeType();
                }
                default -> throw new IllegalStateException(
                        "Unexpected character '" + c + "' at position "
                                + pos + " in " + input);
            }
            // The returned fragment includes any array prefixes, because start was taken before
            // them.
            return input.substring(start, pos);
        }

        /**
         * Consume a reference type starting at the {@code 'L'}: scan
         * to the matching {@code ';'} while tracking nested
         * {@code <…>} depth so a {@code ;} inside a generic-arg list
         * (e.g. {@code Lfoo/Bar<Ljava/lang/String;>;}) does not
         * prematurely terminate the reference.
         */
        private void consumeReferenceType() {
            pos++; // past 'L'
            int angle = 0;
            while (pos < input.length()) {
                char c = input.charAt(pos);
                if (c == '<') {
                    angle++;
                    pos++;
                } else if (c == '>') {
                    angle--;
                    pos++;
                } else if (c == ';' && angle == 0) {
                    pos++;
                    return;
                } else {
                    pos++;
                }
            }
            throw new IllegalStateException(
                    "Unterminated reference type in signature: " + input);
        }
    }

}
