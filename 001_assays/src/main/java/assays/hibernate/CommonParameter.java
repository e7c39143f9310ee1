package assays.hibernate;

/**
 * A parameter shared by the assay, study group and view layouts of a technology; all state comes
 * from AbstractParameter.
 */
public final class CommonParameter extends AbstractParameter
{
}
