/*
 * Uses a new mapper per call with non-ASCII escaping and key-sorted maps, producing the exact
 * signed text that MessageVerifier checks.
 */
package ch.hin.hinac2.signature;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.node.ObjectNode;

/**
 * The text that is signed: compact JSON with the keys of every object sorted.
 */
public class JSONCanonicalizer {

    public String canonicalize(ObjectNode node) throws JsonProcessingException {
        ObjectMapper objectMapper = new ObjectMapper();
        objectMapper.getFactory().setCharacterEscapes(new JSONCharacterEscapes());
        objectMapper.configure(SerializationFeature.ORDER_MAP_ENTRIES_BY_KEYS, true);
        // Converting to Object turns JSON objects into Maps, which the ordering feature sorts.
        return objectMapper.writeValueAsString(objectMapper.treeToValue(node, Object.class));
    }
}
