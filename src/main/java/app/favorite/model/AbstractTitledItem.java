/*
 * Empty abstract base that marks subclasses as ITitled without adding members.
 */
package app.favorite.model;

import com.zenrenix.taxophone.utils.ITitled;

public abstract class AbstractTitledItem implements ITitled {
}
