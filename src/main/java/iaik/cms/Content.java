package iaik.cms;

/**
 * Interface for CMS content.
 */
public interface Content 
  extends ContentStream 
{
}
