package com.vaadin.swingbridge.codegen.generator;

import com.squareup.javapoet.ArrayTypeName;
import com.squareup.javapoet.ClassName;
import com.squareup.javapoet.ParameterizedTypeName;
import com.squareup.javapoet.TypeName;
import com.squareup.javapoet.TypeVariableName;
import com.squareup.javapoet.WildcardTypeName;

import java.util.ArrayList;
import java.util.List;

/**
 * Maps JVM type signatures to JavaPoet {@link TypeName}s.
 *
 * <p>Entry points:
 * <ul>
 *   <li>{@link #fromDescriptor(String)} — erased mapping from a JVM type descriptor.</li>
 *   <li>{@link #fromSignature(String, String)} — mapping from a JVM generic signature,
 *       keeping parameterised types ({@link ParameterizedTypeName}) and wildcards
 *       ({@link WildcardTypeName}) but erasing type variables to {@code Object}.</li>
 *   <li>{@link #fromSignaturePreservingTypeVars(String, String)} — like
 *       {@link #fromSignature(String, String)} but keeps type variables as
 *       {@link TypeVariableName}.</li>
 * </ul>
 * The signature-based variants fall back to {@link #fromDescriptor(String)} when the
 * signature is null.
 */
public final class TypeMapper {

    private TypeMapper() {}

    /** Convert a JVM descriptor like {@code I}, {@code "Ljava/lang/String;"} to a TypeName. */
    public static TypeName fromDescriptor(String descriptor) {
        // Null and empty descriptors are rejected rather than mapped; only the first character
        // selects the kind.
        if (descriptor == null || descriptor.isEmpty()) {
            throw new IllegalArgumentException("Empty descriptor");
        }
        return switch (descriptor.charAt(0)) {
            case 'V' -> TypeName.VOID;
            case 'Z' -> TypeName.BOOLEAN;
            case 'B' -> TypeName.BYTE;
            case 'S' -> TypeName.SHORT;
            case 'C' -> TypeName.CHAR;
            case 'I' -> TypeName.INT;
            case 'J' -> TypeName.LONG;
            case 'F' -> TypeName.FLOAT;
            case 'D' -> TypeName.DOUBLE;
            case 'L' -> {
                // Strips the leading 'L' and trailing ';': {@code Ljava/lang/String;} becomes
                // {@code java/lang/String}, then {@code java.lang.String}.
                String internalName = descriptor.substring(1, descriptor.length() - 1);
                yield ClassName.bestGuess(internalName.replace('/', '.'));
            }
            // Arrays recurse on the component descriptor, so {@code [[I} yields {@code int[][]}.
            case '[' -> ArrayTypeName.of(fromDescriptor(descriptor.substring(1)));
            default -> throw new IllegalArgumentException("Unknown descriptor: " + descriptor);
        };
    }

    /**
     * Parse the JVM generic signature of a single type (parameter, return, field, supertype)
     * and return a {@link TypeName}; type variables are erased to {@code Object}. Falls back to
     * {@link #fromDescriptor(String)} when {@code signature} is null.
     */
    public static TypeName fromSignature(String signature, String descriptor) {
        return fromSignature(signature, descriptor, false);
    }

    /**
     * Like {@link #fromSignature} but keeps type variables intact (returns
     * {@link TypeVariableName}) instead of erasing them to {@code Object}. Use when the
     * enclosing declaration itself declares the type parameters, so that the names are in scope.
     */
    public static TypeName fromSignaturePreservingTypeVars(String signature, String descriptor) {
        return fromSignature(signature, descriptor, true);
    }

    private static TypeName fromSignature(String signature, String descriptor,
                                          boolean preserveTypeVars) {
        if (signature == null) {
            return fromDescriptor(descriptor);
        }
        SignatureParser parser = new SignatureParser(signature, preserveTypeVars);
        TypeName parsed = parser.parseType();
        // The signature must describe exactly one type. Anything left over, such as an inner-class
        // continuation after type arguments, is rejected.
        if (parser.hasMore()) {
            throw new IllegalStateException("Unexpected trailing data in signature: " + signature);
        }
        return parsed;
    }

    /**
     * Recursive-descent parser over the JVM {@code Signature} format (a strict subset suitable
     * for type contexts — no formal type parameter declarations, no throws clauses, no
     * inner-class continuations after type arguments).
     *
     * <p>Grammar (informal):
     * <pre>
     *   type := baseType | classType | typeVar | arrayType
     *   baseType := B | C | D | F | I | J | S | Z | V
     *   classType := L internalName typeArgs? ;
     *   typeArgs := &lt; typeArg+ &gt;
     *   typeArg  := * | +type | -type | type
     *   typeVar  := T name ;
     *   arrayType := [ type
     * </pre>
     */
    private static final class SignatureParser {
        private final String input;
        private final boolean preserveTypeVars;
        private int pos;

        SignatureParser(String input, boolean preserveTypeVars) {
            this.input = input;
            this.preserveTypeVars = preserveTypeVars;
            this.pos = 0;
        }

        boolean hasMore() {
            return pos < input.length();
        }

        TypeName parseType() {
            char c = input.charAt(pos);
            switch (c) {
                case 'V': pos++; return TypeName.VOID;
                case 'Z': pos++; return TypeName.BOOLEAN;
                case 'B': pos++; return TypeName.BYTE;
                case 'S': pos++; return TypeName.SHORT;
                case 'C': pos++; return TypeName.CHAR;
                case 'I': pos++; return TypeName.INT;
                case 'J': pos++; return TypeName.LONG;
                case 'F': pos++; return TypeName.FLOAT;
                case 'D': pos++; return TypeName.DOUBLE;
                case 'L': return parseClassType();
                case 'T': {
                    pos++;
                    // For {@code TT;} the name is {@code T}. A missing ';' makes indexOf return -1
                    // and substring throw.
                    int semi = input.indexOf(';', pos);
                    String name = input.substring(pos, semi);
                    pos = semi + 1;
                    // Keep the bare variable name only when the caller has it in scope;
                    // otherwise erase to Object.
                    return preserveTypeVars ? TypeVariableName.get(name) : TypeName.OBJECT;
                }
                // {@code [TT;} yields {@code T[]} when preserving type variables, {@code Object[]}
                // otherwise.
                case '[': pos++; return ArrayTypeName.of(parseType());
                default: throw new IllegalStateException(
                    "Unexpected character '" + c + "' at position " + pos + " in " + input);
            }
        }

        private TypeName parseClassType() {
            // current char is 'L'
            pos++;
            StringBuilder name = new StringBuilder();
            // Collects the internal name up to '<' or ';'. A '.' continuation is not consumed
            // here, so it later fails as trailing data or as an unexpected character.
            while (pos < input.length()) {
                char c = input.charAt(pos);
                if (c == '<' || c == ';') {
                    break;
                }
                name.append(c);
                pos++;
            }
            ClassName className = ClassName.bestGuess(name.toString().replace('/', '.'));

            // Optional type arguments: < typeArg* >
            if (pos < input.length() && input.charAt(pos) == '<') {
                pos++;
                List<TypeName> args = new ArrayList<>();
                // Example: {@code Ljava/util/Map<TK;+Ljava/lang/Number;>;} parses to {@code Map<K,
                // ? extends Number>}. An unterminated argument list runs past the end and throws
                // StringIndexOutOfBoundsException.
                while (input.charAt(pos) != '>') {
                    args.add(parseTypeArgument());
                }
                pos++; // '>'
                // The closing ';' is consumed only if present, so a class type without it is still
                // accepted.
                if (pos < input.length() && input.charAt(pos) == ';') {
                    pos++;
                }
                return ParameterizedTypeName.get(className, args.toArray(new TypeName[0]));
            }
            // No type args: trailing ';' marks end.
            if (pos < input.length() && input.charAt(pos) == ';') {
                pos++;
            }
            return className;
        }

        private TypeName parseTypeArgument() {
            char c = input.charAt(pos);
            if (c == '*') {
                pos++;
                // '*' becomes {@code ? extends Object}, which JavaPoet prints as a bare {@code ?}.
                return WildcardTypeName.subtypeOf(TypeName.OBJECT);
            }
            // '+' and '-' wrap the following type as {@code ? extends} and {@code ? super} bounds.
            if (c == '+') {
                pos++;
                return WildcardTypeName.subtypeOf(parseType());
            }
            if (c == '-') {
                pos++;
                return WildcardTypeName.supertypeOf(parseType());
            }
            return parseType();
        }
    }
}
