package assays.com;

// Counterpart of XMLExport with no members: only its type is used (a field of UserHttpSession).
public final class XMLImport {
}
