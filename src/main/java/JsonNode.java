/**
 * One JSON value of the leaderboard replies and reports: type 1 a number (an Integer; a fraction
 * is dropped), 2 a string, 3 an array, 4 an object. A container's value is its first child and the
 * children are linked through next; an object's children carry their key.
 */
public final class JsonNode {

    public String key;

    public Object value;

    public int type;

    public JsonNode next;

    public JsonNode(int type) {
        this.type = type;
    }

    /**
     * Appends a child and returns it. A container child starts empty whatever value is given.
     */
    public final JsonNode addNode(String key, Object value, int type) {
        JsonNode node = new JsonNode(type);
        node.key = key;
        if (type < 3) {
            node.value = value;
        }
        if (this.value instanceof JsonNode) {
            JsonNode last = (JsonNode) this.value;
            while (last.next != null) {
                last = last.next;
            }
            last.next = node;
        } else {
            this.value = node;
        }
        return node;
    }

    /**
     * Appends a child without a key to the node named name, this one or the first descendant of
     * that name; null when there is none.
     */
    public final JsonNode addNamedNode(String name, Object value, int type) {
        JsonNode owner = name.equals(key) ? this : find(name, true);
        if (owner == null) {
            return null;
        }
        return owner.addNode(null, value, type);
    }

    /**
     * The first child named key, or with deep the first such descendant (depth first); or null.
     */
    public final JsonNode find(String key, boolean deep) {
        JsonNode child = value instanceof JsonNode ? (JsonNode) value : null;
        for (; child != null; child = child.next) {
            if (key.equals(child.key)) {
                return child;
            }
            if (deep) {
                JsonNode found = child.find(key, true);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public final String toJson() {
        StringBuffer sb = new StringBuffer();
        write(sb);
        return sb.toString();
    }

    private void write(StringBuffer sb) {
        if (type == 3 || type == 4) {
            sb.append(type == 3 ? '[' : '{');
            JsonNode child = value instanceof JsonNode ? (JsonNode) value : null;
            for (; child != null; child = child.next) {
                if (child != value) {
                    sb.append(',');
                }
                if (type == 4) {
                    quote(sb, child.key == null ? "" : child.key);
                    sb.append(':');
                }
                child.write(sb);
            }
            sb.append(type == 3 ? ']' : '}');
        } else if (value == null) {
            sb.append("null");
        } else if (type == 2) {
            quote(sb, value.toString());
        } else {
            sb.append(value.toString());
        }
    }

    private static void quote(StringBuffer sb, String s) {
        sb.append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '"' || c == '\\') {
                sb.append('\\').append(c);
            } else if (c < 0x20) {
                String hex = Integer.toHexString(c);
                sb.append(hex.length() == 1 ? "\\u000" : "\\u00").append(hex);
            } else {
                sb.append(c);
            }
        }
        sb.append('"');
    }

    /**
     * The root of text, or null when text is not JSON. true and false read as the numbers 1 and 0,
     * null as a string node without a value.
     */
    public static JsonNode parse(String text) {
        if (text == null) {
            return null;
        }
        int[] pos = new int[1];
        try {
            JsonNode root = readValue(text, pos);
            skipSpace(text, pos);
            return pos[0] == text.length() ? root : null;
        } catch (RuntimeException e) {
            // Running off the end, a bad number and a stray character all land here.
            return null;
        }
    }

    private static JsonNode readValue(String s, int[] pos) {
        skipSpace(s, pos);
        char c = s.charAt(pos[0]);
        JsonNode node;
        if (c == '{' || c == '[') {
            node = new JsonNode(c == '[' ? 3 : 4);
            char close = c == '[' ? ']' : '}';
            pos[0]++;
            skipSpace(s, pos);
            if (s.charAt(pos[0]) == close) {
                pos[0]++;
                return node;
            }
            JsonNode last = null;
            while (true) {
                String key = null;
                if (node.type == 4) {
                    skipSpace(s, pos);
                    key = readString(s, pos);
                    skipSpace(s, pos);
                    if (s.charAt(pos[0]++) != ':') {
                        throw new IllegalArgumentException();
                    }
                }
                JsonNode child = readValue(s, pos);
                child.key = key;
                if (last == null) {
                    node.value = child;
                } else {
                    last.next = child;
                }
                last = child;
                skipSpace(s, pos);
                c = s.charAt(pos[0]++);
                if (c == close) {
                    return node;
                }
                if (c != ',') {
                    throw new IllegalArgumentException();
                }
            }
        }
        if (c == '"') {
            node = new JsonNode(2);
            node.value = readString(s, pos);
            return node;
        }
        if (s.startsWith("true", pos[0]) || s.startsWith("false", pos[0])) {
            node = new JsonNode(1);
            node.value = new Integer(c == 't' ? 1 : 0);
            pos[0] += c == 't' ? 4 : 5;
            return node;
        }
        if (s.startsWith("null", pos[0])) {
            pos[0] += 4;
            return new JsonNode(2);
        }
        int start = pos[0];
        if (c == '-') {
            pos[0]++;
        }
        skipDigits(s, pos);
        node = new JsonNode(1);
        node.value = new Integer(Integer.parseInt(s.substring(start, pos[0])));
        if (pos[0] < s.length() && s.charAt(pos[0]) == '.') {
            pos[0]++;
            int fraction = pos[0];
            skipDigits(s, pos);
            if (pos[0] == fraction) {
                throw new IllegalArgumentException();
            }
        }
        return node;
    }

    private static String readString(String s, int[] pos) {
        if (s.charAt(pos[0]++) != '"') {
            throw new IllegalArgumentException();
        }
        StringBuffer sb = new StringBuffer();
        char c;
        while ((c = s.charAt(pos[0]++)) != '"') {
            if (c == '\\') {
                c = s.charAt(pos[0]++);
                switch (c) {
                case 'b': c = '\b'; break;
                case 'f': c = '\f'; break;
                case 'n': c = '\n'; break;
                case 'r': c = '\r'; break;
                case 't': c = '\t'; break;
                case 'u':
                    c = (char) Integer.parseInt(s.substring(pos[0], pos[0] + 4), 16);
                    pos[0] += 4;
                    break;
                case '"': case '\\': case '/': break;
                default: throw new IllegalArgumentException();
                }
            } else if (c < 0x20) {
                throw new IllegalArgumentException();
            }
            sb.append(c);
        }
        return sb.toString();
    }

    private static void skipDigits(String s, int[] pos) {
        while (pos[0] < s.length() && s.charAt(pos[0]) >= '0' && s.charAt(pos[0]) <= '9') {
            pos[0]++;
        }
    }

    private static void skipSpace(String s, int[] pos) {
        while (pos[0] < s.length() && " \t\r\n".indexOf(s.charAt(pos[0])) >= 0) {
            pos[0]++;
        }
    }
}
