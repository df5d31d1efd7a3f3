package com.vaadin.modernization.swing.bridge.codegen.generator;

import java.util.ArrayList;
import java.util.List;

/**
 * Parser for JVM generic signatures (JVMS §4.7.9 {@code Signature} attribute
 * grammar).
 *
 * <h2>Return-type extraction</h2>
 * <p>A method signature has the shape
 * {@code (ParamDecls) ReturnDecl ThrowsDecl*} where {@code ParamDecls} is a
 * sequence of type signatures and {@code ReturnDecl} is a single return type
 * signature (possibly {@code V} for void). {@link #parseReturnSignature} walks
 * the input tracking paren depth to find the matching close paren and returns
 * the substring that follows.</p>
 *
 * <h2>Parameter extraction</h2>
 * <p>{@link #parseParameterSignatures} parses the substring between the outer
 * parens into a list of type signatures. Each signature is a single token
 * that is one of:</p>
 * <ul>
 *   <li>one of the primitive letters {@code B C D F I J S Z V}</li>
 *   <li>{@code L<path>;} reference type where {@code <path>} may contain
 *       {@code <…>} argument spans; nested references inside those spans
 *       are balanced</li>
 *   <li>{@code T<name>;} type-variable reference</li>
 *   <li>{@code [<type>} array wrapper around the next type token</li>
 * </ul>
 *
 * <h2>Class-signature extraction</h2>
 * <p>{@link #parseClassSignature} reads the optional
 * {@code <TypeParameterList>} block at the beginning of a class signature
 * and returns the list of {@link TypeParameterInfo} entries.</p>
 *
 * <p>The parser throws {@link IllegalStateException} on malformed signatures
 * rather than returning a lossy shape.</p>
 */
public final class MethodSignatures {

    private MethodSignatures() {
    }

    /** A parsed class-type-parameter entry (from {@code class Foo<T extends Bar&Baz> …}). */
    public record TypeParameterInfo(String name, List<String> bounds) {
    }

    /**
     * Extract the return-type signature by finding the matching {@code )} of
     * the outer parenthesis pair and returning the substring that follows.
     *
     * <p>Returns {@code null} when {@code methodSignature} is {@code null} or
     * has no matching outer parens.</p>
     */
    public static String parseReturnSignature(String methodSignature) {
        // Type parameters use angle brackets, so only the parameter-list parens affect depth. For
        // example, "<T:Ljava/lang/Object;>(TT;I)TT;" returns "TT;". Any throws part stays
        // attached, so "(I)V^Ljava/io/IOException;" returns "V^Ljava/io/IOException;".
        if (methodSignature == null) return null;
        int depth = 0;
        for (int i = 0; i < methodSignature.length(); i++) {
            char c = methodSignature.charAt(i);
            if (c == '(') {
                depth++;
            } else if (c == ')') {
                depth--;
                if (depth == 0) {
                    return methodSignature.substring(i + 1);
                }
            }
        }
        return null;
    }

    /**
     * Parse the parameter-signature list of a method signature. Returns
     * {@code null} when {@code methodSignature} is {@code null} or has no
     * parameter parens, and an empty list for methods with no parameters.
     */
    public static List<String> parseParameterSignatures(String methodSignature) {
        if (methodSignature == null) return null;
        // Type signatures contain no parentheses, so the first ')' closes the list. For example,
        // "(ILjava/lang/String;[J)V" gives ["I", "Ljava/lang/String;", "[J"], and "()V" gives an
        // empty list.
        int paramsStart = methodSignature.indexOf('(');
        int paramsEnd = methodSignature.indexOf(')');
        if (paramsStart < 0 || paramsEnd < 0 || paramsEnd <= paramsStart) {
            return null;
        }
        String params = methodSignature.substring(paramsStart + 1, paramsEnd);
        List<String> result = new java.util.ArrayList<>();
        TokenWalker walker = new TokenWalker(params);
        while (walker.hasMore()) {
            result.add(walker.consumeType());
        }
        return result;
    }

    /**
     * Parse the {@code <TypeParameterList>} block at the start of a class
     * signature. Returns {@code null} when the signature is {@code null},
     * empty, does not start with {@code <}, or has no closing {@code >}.
     */
    public static List<TypeParameterInfo> parseClassSignature(String classSignature) {
        if (classSignature == null || classSignature.isEmpty() || classSignature.charAt(0) != '<') {
            return null;
        }
        int depth = 0;
        int end = -1;
        for (int i = 0; i < classSignature.length(); i++) {
            char c = classSignature.charAt(i);
            if (c == '<') depth++;
            else if (c == '>') {
                depth--;
                if (depth == 0) {
                    end = i;
                    break;
                }
            }
        }
        // end stays -1 when the brackets never balance, and it cannot be 0 because index 0 is '<'.
        // For example, "<K:Ljava/lang/Object;V::Ljava/lang/Comparable<TV;>;>Ljava/lang/Object;"
        // gives K with ["Ljava/lang/Object;"] and V with ["Ljava/lang/Comparable<TV;>;"].
        if (end <= 0) return null;
        String body = classSignature.substring(1, end);
        List<TypeParameterInfo> result = new java.util.ArrayList<>();
        TokenWalker walker = new TokenWalker(body);
        while (walker.hasMore()) {
            int colon = walker.indexOf(':');
            if (colon < 0) {
                throw new IllegalStateException(
                        "Malformed class signature — expected ':' separating type-parameter name from bound: " + body);
            }
            String name = walker.consumeUntil(colon);
            walker.advance(1); // consume ':'
            // One "class bound" signature follows (possibly empty if the
            // type-parameter has only interface bounds), then zero-or-more
            // "interface bound" signatures each prefixed with another ':'.
            List<String> bounds = new java.util.ArrayList<>();
            // An empty class bound shows up as an immediate second ':'. The check against 0 stops
            // at the end of the body.
            if (walker.peek() != ':' && walker.peek() != 0) {
                bounds.add(walker.consumeType());
            }
            while (walker.peek() == ':') {
                walker.advance(1);
                bounds.add(walker.consumeType());
            }
            // The bounds are copied into an unmodifiable list, so callers cannot change a parsed
            // entry.
            result.add(new TypeParameterInfo(name, List.copyOf(bounds)));
        }
        return result;
    }

    /** Cursor over a signature string that knows how to consume one type token at a time. */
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

        /**
         * This returns 0 past the end, so callers can test for the end without a bounds check.
         */
        char peek() {
            return pos < input.length() ? input.charAt(pos) : 0;
        }

        void advance(int n) {
            pos += n;
        }

        int indexOf(char c) {
            int i = input.indexOf(c, pos);
            return i < 0 ? -1 : i;
        }

        String consumeUntil(int absoluteIndex) {
            String s = input.substring(pos, absoluteIndex);
            pos = absoluteIndex;
            return s;
        }

        /**
         * Consume one complete JVM type signature starting at {@link #pos}.
         * Returns the substring of {@link #input} that the token spans.
         * Handles primitive tokens, arrays, type variables, and reference types with
         * arbitrary nesting of generic arguments (including nested class
         * names such as {@code Ljava/util/Map$Entry;}).
         */
        String consumeType() {
            int start = pos;
            // This requires pos < input.length(). A trailing '[' with no element type throws
            // StringIndexOutOfBoundsException here.
            char c = input.charAt(pos);
            switch (c) {
                // 'V' is accepted wherever a type token is expected, not only in the return
                // position.
                case 'B', 'C', 'D', 'F', 'I', 'J', 'S', 'Z', 'V' -> pos++;
                case '[' -> {
                    pos++;
                    // Nested array — consume the rest of one element token.
                    consumeType();
                }
                case 'T' -> {
                    // Type variable: T<name>;
                    pos++;
                    int semi = input.indexOf(';', pos);
                    if (semi < 0) {
                        throw new IllegalStateException(
                                "Unterminated type variable in signature: " + input);
                    }
                    pos = semi + 1;
                }
                // Wildcard markers '*', '+' and '-' appear only inside <...>. consumeReferenceType
                // skips them as ordinary characters, so they never reach this switch.
                case 'L' -> consumeReferenceType();
                default -> throw new IllegalStateException(
                        "Unexpected character '" + c + "' at position " + pos + " in " + input);
            }
            return input.substring(start, pos);
        }

        /**
         * Consume {@code L<path>;} where {@code <path>} may include
         * {@code <…>} spans for generic arguments. Nested close-tags are
         * balanced so e.g. {@code Ljava/util/Map<TK;Ljava/util/List<TV;>;>;}
         * is consumed in one call.
         */
        private void consumeReferenceType() {
            // The labelled break leaves only after a ';' at angle depth 0. Running out of input
            // falls through to the throw. A ';' that ends a nested type argument does not end the
            // token, and '.' or '$' in inner-class paths pass through as ordinary characters.
            policy: {
                pos++; // consume 'L'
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
                        break policy;
                    } else {
                        pos++;
                    }
                }
                throw new IllegalStateException("Unterminated reference type in signature: " + input);
            }
        }
    }
}
