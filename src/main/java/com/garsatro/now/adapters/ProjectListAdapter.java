/*
 * Supplies list rows for projects, built from list_item_project and reused through a holder stored
 * in each row's tag. getView fills in the name, availability and formatted last-modified date,
 * then has Glide load the icon from the URL the API builds for that account and project.
 * setProjectsList replaces the contents of the list passed to the constructor and notifies the
 * view.
 */
package com.garsatro.now.adapters;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.garsatro.apdk.models.GarsaTroProject;
import com.garsatro.apdk.networking.GarsaTroAPI;
import com.garsatro.now.R;
import com.bumptech.glide.Glide;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

/**
 * Adapter class for supplying the ListView with views representing the user's projects.
 */
public class ProjectListAdapter extends ArrayAdapter<GarsaTroProject> {

    /**
     * This is the same list object handed to super, so changing it changes the adapter's data, and
     * the caller's list as well.
     */
    private List<GarsaTroProject> projectsList;
    private SimpleDateFormat mDateFormat;

    public ProjectListAdapter(@NonNull Context context, @NonNull List<GarsaTroProject> projects) {
        super(context, R.layout.list_item_project, projects);
        this.projectsList = projects;
        // The pattern comes from a string resource. Locale.ENGLISH keeps month and day names in
        // English whatever the device locale.
        mDateFormat = new SimpleDateFormat( context.getString( R.string.list_item_project_last_modified_date ),
                                            Locale.ENGLISH );
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Check if an existing view is being reused, otherwise inflate the view
        Holder viewHolder;
        final Context context = parent.getContext();

        // A row is inflated only when no recycled view is offered, and it is not attached to the
        // parent because the ListView adds it itself.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate( R.layout.list_item_project, parent, false );

            viewHolder = new Holder();
            viewHolder.name = (TextView) convertView.findViewById(R.id.list_item_project_name);
            viewHolder.lastModified = (TextView) convertView.findViewById(R.id.list_item_project_last_modified);
            viewHolder.notAvailable = (TextView) convertView.findViewById(R.id.list_item_project_not_available);
            viewHolder.projectIcon = (ImageView) convertView.findViewById(R.id.list_item_project_icon);

            viewHolder.iconSize = (int)parent.getResources().getDimension(R.dimen.app_list_app_icon_size);

            convertView.setTag(viewHolder);
        } else {
            // A recycled row always carries the holder set when it was first inflated.
            viewHolder = (Holder) convertView.getTag();
        }

        // populate the data into the template view using the data object
        GarsaTroProject project = getItem(position);
        viewHolder.name.setText(project.getName());

        // Need to update the view state if the project is unavailable
        if (project.isAvailable()) {
            // Both branches set the visibility and the background, because a recycled row may
            // still show the previous project's state.
            viewHolder.notAvailable.setVisibility( View.INVISIBLE );
            convertView.setBackgroundColor(Color.WHITE);
        } else {
            viewHolder.notAvailable.setVisibility( View.VISIBLE );
            convertView.setBackgroundColor(Color.LTGRAY);
        }

        // Need to update the last modified time stamp
        if( project.getLastModified() != null ) {
            // The date is formatted first and then inserted into the resource string through
            // String.format.
            viewHolder.lastModified.setText( String.format( context.getString( R.string.list_item_project_last_modified ),
                                                            mDateFormat.format( project.getLastModified() ) ) );
        } else {
            // The text is cleared so a recycled row does not keep another project's date.
            viewHolder.lastModified.setText("");
        }

        // Load the project's icon asynchronously from its URL
        String iconUrl = GarsaTroAPI.getInstance().getProjectIconUrl(project.getAccountId(), project.getProjectId());

        // Glide loads the icon off the main thread and fades it into this row's image view.
        Glide.with(context) // Context
                .load(Uri.parse(iconUrl)) // URI
                .crossFade()
                .into(viewHolder.projectIcon);

        return convertView;
    }

    /**
     * The list is cleared and refilled in place, so the adapter keeps the same backing list, and
     * notifyDataSetChanged redraws the visible rows.
     */
    public void setProjectsList(List<GarsaTroProject> projects) {
        projectsList.clear();
        projectsList.addAll(projects);
        notifyDataSetChanged();
    }

    /**
     * ViewHolder pattern for better performance
     */
    private static class Holder {
        TextView name;
        TextView lastModified;
        TextView notAvailable;
        ImageView projectIcon;

        int iconSize;
    }

}
