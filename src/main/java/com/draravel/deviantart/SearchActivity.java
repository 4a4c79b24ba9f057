package com.draravel.deviantart;

import android.os.Bundle;

import com.draravel.deviantart.core.Constants;
import com.draravel.deviantart.fragment.URIFragment;

/**
 * Shows the feed that SearchDialog built, titled with the keyword.
 */
public class SearchActivity extends AdActionBarActivity {

	@Override
	protected int getLayoutRes() {
		return R.layout.search_result;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setTitle(getIntent().getStringExtra(Constants.KEYWORD));

		URIFragment uriFragment = (URIFragment) getSupportFragmentManager().findFragmentById(R.id.uriFragment);
		uriFragment.loadUri(getIntent().getStringExtra(Constants.MEDIA_URI));
	}
}
