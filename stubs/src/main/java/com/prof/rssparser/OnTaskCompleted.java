// Stand-in for RSS-Parser 2.x's OnTaskCompleted (that version is not served here): the result of
// Parser.execute, the articles or the failure.
package com.prof.rssparser;

import java.util.List;

public interface OnTaskCompleted {
    void onTaskCompleted(List<Article> list);

    void onError(Exception e);
}
