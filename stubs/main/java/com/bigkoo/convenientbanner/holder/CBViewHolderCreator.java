// Stand-in for com.bigkoo:convenientbanner (not served by any registry): makes one holder per banner page.
package com.bigkoo.convenientbanner.holder;

public interface CBViewHolderCreator<H> {

	H createHolder();
}
